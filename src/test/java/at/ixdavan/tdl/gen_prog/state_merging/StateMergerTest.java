package at.ixdavan.tdl.gen_prog.state_merging;

import static org.junit.Assert.assertEquals;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class StateMergerTest {

    private final Action coin = new Action("coin", true);
    private final Action tea = new Action("tea", false);

    private TestCase<Double> test(int id, Action... symbols) {
        TestCase<Double> tc = new TestCase<>(id);
        for (int i = 0; i < symbols.length; i++) {
            tc.addStep((double) i, symbols[i]);
        }
        return tc;
    }

    /**
     * Traces coin? tea!, repeated, fold into a loop of two locations, as StateMerger's main
     * merges and simplifies its tests.
     */
    @Test
    public void repeatedTracesMergeIntoALoop() {
        StateMerger<Double> merger = new StateMerger<>(5, Arrays.asList(test(1, coin, tea),
                test(2, coin, tea, coin, tea), test(3, coin, tea, coin, tea, coin, tea)));
        TimedAutomaton ta = merger.merge().toTA(1, Arrays.asList(coin, tea));
        new TimedAutomataSimplifier(false).simplify(ta);

        assertEquals(2, ta.getStates().size());
        assertEquals(2, ta.getTransitionList().size());
        Edge first = ta.getTransitions(ta.getInitial()).get(0);
        assertEquals(coin, first.getAction());
        Edge second = ta.getTransitions(first.getTarget()).get(0);
        assertEquals(tea, second.getAction());
        assertEquals(ta.getInitial(), second.getTarget());
    }

    /**
     * water? is seen only after the first loop: merging moves it to the initial location, where it
     * becomes a self-loop. The model holds it once, and only the two locations still reached.
     */
    @Test
    public void mergedAwayStatesAndMovedTransitionsAreExportedNoMore() {
        Action water = new Action("water", true);
        StateMerger<Double> merger = new StateMerger<>(5, Arrays.asList(test(1, coin, tea, coin, tea),
                test(2, coin, tea, water)));
        TimedAutomaton ta = merger.merge().toTA(1, Arrays.asList(coin, tea, water));

        assertEquals(2, ta.getStates().size());
        assertEquals(3, ta.getTransitionList().size());
        assertEquals(Arrays.asList(coin, water),
                ta.getTransitions(ta.getInitial()).stream().map(Edge::getAction).collect(Collectors.toList()));
    }
}
