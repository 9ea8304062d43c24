/*
 * Crosses a three-edge automaton with its own copy over three generations, each time feeding the
 * offspring back in as the parent, and checks that the edge count stays at exactly three. Two
 * edges from s0 both lead to s1, so any edge that the crossover kept twice would show up as a
 * fourth edge.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import static org.junit.Assert.assertEquals;

import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

public class CrossOverTest {

    @Test
    public void crossingWithACopyKeepsEachEdgeOnce() {
        Location s0 = new Location("s0");
        Location s1 = new Location("s1");
        Action a = new Action("a", true);
        Action b = new Action("b", true);
        TimedAutomaton ta = new TimedAutomaton(new ArrayList<>(Arrays.asList(s0, s1)), s0, Arrays.asList(a, b),
                Arrays.asList(new Clock("c0")));
        // both edges from s0 lead to s1, so the pair (s1, s1) is reached twice
        ta.addTransition(s0, s1, new ClockGuard(), new HashSet<>(), a);
        ta.addTransition(s0, s1, new ClockGuard(), new HashSet<>(), b);
        ta.addTransition(s1, s0, new ClockGuard(), new HashSet<>(), a);
        // The individual wraps ta with the values null, 0.3 and 0, and copyTa supplies the
        // automaton that is crossed with it.
        Individual<Double> parent = new Individual<>(ta, null, 0.3, 0);
        CrossOver<Double> crossOver = new CrossOver<>(new Random(1));
        for (int generation = 0; generation < 3; generation++) {
            // The offspring replaces the parent, so each round crosses the previous round's result
            // with its own copy.
            parent = crossOver.crossOver(parent, parent.copyTa());
            assertEquals(3, parent.getActualIndividual().getTransitionList().size());
        }
    }
}
