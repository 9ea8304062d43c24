/*
 * Checks TimedAutomataSimplifier.simplify, which changes the automaton in place. It drops
 * locations not reached from the initial one together with their edges, and cuts output guards
 * down to their lower bounds. When built with true it also drops inputs that compete with an
 * unguarded output.
 */
package at.ixdavan.tdl.util.automata;

import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.done;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.press;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.s0;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.s1;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.x;
import static org.junit.Assert.assertEquals;

import at.ixdavan.tdl.util.data.Action;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class TimedAutomataSimplifierTest {

    @Test
    public void removesUnreachableLocationsAndUpperBoundsOfOutputs() {
        TimedAutomaton ta = TimedAutomatonTest.pressDone();
        Location unreachable = new Location("s2");
        // s2 has only an outgoing edge, so nothing reaches it from s0.
        ta.getStates().add(unreachable);
        ta.addTransition(unreachable, s0, new ClockGuard(), new HashSet<>(), press);
        // every edge into s1 resets x, so the output's upper bound on x is dropped
        ta.removeTransitions(s1);
        ta.addTransition(s1, s0, ClockGuard.guardFromString("x >= 2 && x < 4"), new HashSet<>(), done);
        ta.addTransition(s1, s0, ClockGuard.guardFromString("x > 3 && x <= 5"), new HashSet<>(), new Action("beep", false));
        // many parallel edges once made the reachability search grow exponentially
        for (int i = 0; i < 40; i++) {
            ta.addTransition(s0, s1, new ClockGuard(), new HashSet<>(Arrays.asList(x)), press);
        }

        new TimedAutomataSimplifier().simplify(ta);

        assertEquals(2, ta.getStates().size());
        // The removed location keeps no edge list, so getTransitions answers null.
        assertEquals(null, ta.getTransitions(unreachable));
        // Edges keep their insertion order: index 0 is done! and index 1 is beep!.
        assertEquals("x >= 2", ta.getTransitions(s1).get(0).getGuard().toString());
        // a strict lower bound stays too
        assertEquals("x > 3", ta.getTransitions(s1).get(1).getGuard().toString());
    }

    @Test
    public void allRemovesInputsCompetingWithAnUnguardedOutput() {
        TimedAutomaton ta = TimedAutomatonTest.pressDone();
        ta.addTransition(s1, s1, new ClockGuard(), new HashSet<>(), press);
        ta.addTransition(s1, s0, new ClockGuard(), new HashSet<>(), new Action("beep", false));

        // Built with false, it keeps all three edges out of s1: done!, the press? self-loop and
        // beep!.
        new TimedAutomataSimplifier(false).simplify(ta);
        assertEquals(3, ta.getTransitions(s1).size());
        new TimedAutomataSimplifier(true).simplify(ta);
        assertEquals(2, ta.getTransitions(s1).size());
        // With true, only the press? self-loop goes; done! and beep! stay.
        assertEquals(0, ta.getInputEdge(s1).size());
    }
}
