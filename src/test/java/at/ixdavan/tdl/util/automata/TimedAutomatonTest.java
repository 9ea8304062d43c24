/*
 * Tests the timed automaton model: ClockGuard parsing, printing and the earliest delay that
 * satisfies a guard, deep copies of automata and edges, connectivity, and drawing a location by
 * its fault count. The public static clock, actions, locations and pressDone() also serve as
 * shared fixtures for TimedAutomataSimplifierTest.
 */
package at.ixdavan.tdl.util.automata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.ClockConstraint.Relation;
import at.ixdavan.tdl.util.data.ClockValuation;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;
import at.ixdavan.tdl.util.data.IntegerTimeFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Random;

import org.junit.Test;

public class TimedAutomatonTest {

    /**
     * Static and public, so these same objects appear in every automaton built here and in
     * TimedAutomataSimplifierTest.
     */
    public static final Clock x = new Clock("x");
    public static final Action press = new Action("press", true);
    public static final Action done = new Action("done", false);
    public static final Location s0 = new Location("s0");
    public static final Location s1 = new Location("s1");

    /** s0 -press? {x}-> s1 -done! if x >= 2-> s0 */
    public static TimedAutomaton pressDone() {
        // Wrapped in an ArrayList so the state list can grow, since tests add locations through
        // getStates().
        TimedAutomaton ta = new TimedAutomaton(new ArrayList<>(Arrays.asList(s0, s1)), s0,
                Arrays.asList(press, done), Arrays.asList(x));
        ta.addTransition(s0, s1, new ClockGuard(), new HashSet<>(Arrays.asList(x)), press);
        ta.addTransition(s1, s0, ClockGuard.guardFromString("x >= 2"), new HashSet<>(), done);
        return ta;
    }

    @Test
    public void earliestDelayAtWhichGuardHolds() {
        ClockValuation<Double> cv = new ClockValuation<>(new HashSet<>(Arrays.asList(x)), 0.0, new DoubleTimeFunctions());
        // x is now 0.5; satisfied answers how much further delay makes the guard hold within the
        // given bound, or empty if no such delay exists.
        cv.delay(0.5);
        // x >= 2 needs 2 - 0.5 = 1.5 more, and x < 1 already holds, so 0.0.
        assertEquals(Optional.of(1.5), ClockGuard.guardFromString("x >= 2").satisfied(cv, 4.0));
        assertEquals(Optional.of(0.0), ClockGuard.guardFromString("x < 1").satisfied(cv, 4.0));
        // a strict lower bound is passed by epsilon
        assertEquals(Optional.of(1.500001), ClockGuard.guardFromString("x > 2").satisfied(cv, 4.0));
        // The needed 1.5 exceeds the bound 1.0, so empty.
        assertEquals(Optional.empty(), ClockGuard.guardFromString("x >= 2").satisfied(cv, 1.0));
        // No value of x meets both bounds, so empty.
        assertEquals(Optional.empty(), ClockGuard.guardFromString("x >= 2 && x < 2").satisfied(cv, 4.0));
        ClockValuation<Integer> icv = new ClockValuation<>(new HashSet<>(Arrays.asList(x)), 0, new IntegerTimeFunctions());
        // In the integer domain starting at 0, the least delay past 2 is 3.
        assertEquals(Optional.of(3), ClockGuard.guardFromString("x > 2").satisfied(icv, 4));
    }

    @Test
    public void guardTextParsesBackAndEqualityIgnoresOrder() {
        ClockGuard guard = new ClockGuard();
        guard.add(x, 3, Relation.geq);
        guard.add(new Clock("y"), 5, Relation.lt);
        // Constraints print in the order they were added, joined by &&.
        assertEquals("x >= 3 && y < 5", guard.toString());
        assertTrue(guard.toString().matches(ClockGuard.guardRegex));
        // Parsing accepts missing spaces, and equality ignores constraint order.
        assertEquals(guard, ClockGuard.guardFromString("y<5 && x >= 3"));
        assertTrue(ClockGuard.guardFromString("true").isTrue());
        // With the flag true, x == 3 is split into a closed pair of bounds.
        assertEquals(ClockGuard.guardFromString("x >= 3 && x <= 3"), ClockGuard.guardFromString("x == 3", true));
        try {
            ClockGuard.guardFromString("x == 3");
            throw new AssertionError("equality is UPPAAL syntax only");
        } catch (IllegalArgumentException expected) {
        }
        // x strictly between 3 and 4 with y fixed at 2 counts as simple; x from 3 inclusive up to
        // below 4 does not.
        assertTrue(ClockGuard.guardFromString("x > 3 && x < 4 && y >= 2 && y <= 2").isSimple());
        assertFalse(ClockGuard.guardFromString("x >= 3 && x < 4").isSimple());
    }

    @Test
    public void copiesAreIndependent() {
        TimedAutomaton ta = pressDone();
        ta.addFault(s1);
        TimedAutomaton copy = ta.copy();
        Edge copied = copy.getTransitions(s1).get(0);
        // Each change below touches only the copy: a guard constant, a reset set, the state list
        // and an edge removal.
        copied.getGuard().getConstraints().get(0).setK(7);
        copied.getResets().add(x);
        copy.getStates().add(new Location("s2"));
        copy.removeTransition(copy.getTransitions(s0).get(0));
        assertEquals("x >= 2", ta.getTransitions(s1).get(0).getGuard().toString());
        assertTrue(ta.getTransitions(s1).get(0).getResets().isEmpty());
        assertEquals(2, ta.getStates().size());
        assertEquals(2, ta.getTransitionList().size());
        // the copy keeps the fault counts; without outgoing edges s0 has no list
        assertEquals(Optional.of(s1), copy.withFaults(new Random(1)));
        assertNull(copy.getTransitions(s0));

        Edge edge = ta.getTransitions(s1).get(0);
        // The moved edge gets its own guard: setting 9 on it leaves the original at x >= 2.
        Edge moved = edge.copyButReplaceTarget(s1);
        moved.getGuard().getConstraints().get(0).setK(9);
        assertEquals(s1, moved.getTarget());
        assertEquals(s1, edge.copyButReplaceSource(s1).getSource());
        assertNotEquals(edge.getGuard(), moved.getGuard());
        assertEquals(new HashSet<>(Arrays.asList(x)), edge.copyButReplaceResets(new HashSet<>(Arrays.asList(x))).getResets());
    }

    @Test
    public void connectedAndFaultDraws() {
        TimedAutomaton ta = pressDone();
        assertTrue(ta.connected());
        ta.getStates().add(new Location("s2"));
        // s2 has no edges, so not every location is reached.
        assertFalse(ta.connected());

        // No faults are recorded yet, so there is nothing to draw.
        assertEquals(Optional.empty(), ta.withFaults(new Random(1)));
        ta.addFault(s0);
        ta.addFault(s1);
        ta.addFault(s1);
        Random random = new Random(3);
        int s1Draws = 0;
        // With s0 at one fault and s1 at two, about 2000 of the 3000 seeded draws should be s1;
        // the window 1800 to 2200 leaves room for chance.
        for (int i = 0; i < 3000; i++) {
            s1Draws += ta.withFaults(random).get().equals(s1) ? 1 : 0;
        }
        // drawn in proportion to the faults: two of three
        assertTrue(s1Draws > 1800 && s1Draws < 2200);
        // resetFaults clears every count, so drawing is empty again.
        ta.resetFaults();
        assertEquals(Optional.empty(), ta.withFaults(random));
    }
}
