/*
 * Gathers the getK value of every guard constraint on every transition of a timed automaton; the
 * eval runs turn them into relevant delays.
 */
package at.ixdavan.tdl.gen_prog.eval;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.HashSet;
import java.util.Set;

public class EvalUtil {

    /**
     * Equal values collapse to one entry, and no transitions or guards give an empty set.
     */
    public static Set<Integer> findAllConstants(TimedAutomaton ta) {
        var allConstants = new HashSet<Integer>();

        for (Edge t : ta.getTransitionList()) {
            t.getGuard().getConstraints().forEach(c -> allConstants.add(c.getK()));
        }

        return allConstants;
    }

}
