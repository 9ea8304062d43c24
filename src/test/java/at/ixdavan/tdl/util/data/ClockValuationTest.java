/*
 * Checks ClockValuation over doubles, ClockConstraint under each relation, and how Action prints
 * and compares. Each valuation starts x and y at 0.0 with DoubleTimeFunctions.
 */
package at.ixdavan.tdl.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ClockValuationTest {

    private final Clock x = new Clock("x");
    private final Clock y = new Clock("y");

    /**
     * A fresh valuation per call, so no test sees another's delays or resets.
     */
    private ClockValuation<Double> valuation() {
        Set<Clock> clocks = new HashSet<>();
        clocks.add(x);
        clocks.add(y);
        return new ClockValuation<>(clocks, 0.0, new DoubleTimeFunctions());
    }

    @Test
    public void delayAdvancesAllClocksAndResetZeroesOne() {
        ClockValuation<Double> cv = valuation();
        cv.delay(0.3);
        cv.delay(0.6);
        // x keeps running while y restarts: x = 0.3 + 0.6 + 0.1 and y = 0.1.
        cv.reset(y);
        cv.delay(0.1);
        assertEquals(1.0, cv.get(x), 1e-9);
        assertEquals(0.1, cv.get(y), 1e-9);
        // 0.3 + 0.6 + 0.1 is a little below 1 in doubles; constraints compare at the time
        // domain's precision
        assertTrue(new ClockConstraint(x, 1, ClockConstraint.Relation.geq).satisfied(cv, 0.0));
        assertFalse(new ClockConstraint(x, 1, ClockConstraint.Relation.lt).satisfied(cv, 0.0));
    }

    @Test
    public void copyIsIndependentAndApproxEqual() {
        ClockValuation<Double> cv = valuation();
        cv.delay(1.0);
        // Taken at x = y = 1.0, so the two start approximately equal.
        ClockValuation<Double> copy = cv.copy();
        assertTrue(copy.approxEquals(cv));
        copy.reset(x);
        // Resetting the copy's x leaves the original at exactly 1.0.
        assertEquals(1.0, cv.get(x), 0.0);
        assertFalse(copy.approxEquals(cv));
    }

    @Test
    public void constraintUnderEachRelation() {
        ClockValuation<Double> cv = valuation();
        // At x = 3 exactly the bound decides: <= and >= hold, while < and > fail.
        cv.delay(3.0);
        assertTrue(new ClockConstraint(x, 3, ClockConstraint.Relation.leq).satisfied(cv, 0.0));
        assertFalse(new ClockConstraint(x, 3, ClockConstraint.Relation.lt).satisfied(cv, 0.0));
        assertTrue(new ClockConstraint(x, 3, ClockConstraint.Relation.geq).satisfied(cv, 0.0));
        assertFalse(new ClockConstraint(x, 3, ClockConstraint.Relation.gt).satisfied(cv, 0.0));
        // Away from the bound, 3 > 2 and 3 < 4 hold.
        assertTrue(new ClockConstraint(x, 2, ClockConstraint.Relation.gt).satisfied(cv, 0.0));
        assertTrue(new ClockConstraint(x, 4, ClockConstraint.Relation.lt).satisfied(cv, 0.0));
    }

    @Test
    public void actionPrintsDirectionAndEqualsBySymbolAndDirection() {
        // An input prints its symbol with ?, an output with !.
        assertEquals("coin?", new Action("coin", true).toString());
        assertEquals("tea!", new Action("tea", false).toString());
        assertEquals(new Action("coin", true), new Action("coin", true));
        // Direction is part of equality: the same symbol as input and as output differ.
        assertFalse(new Action("coin", true).equals(new Action("coin", false)));
    }
}
