package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.List;
import java.util.Random;

/**
 * Interface for all mutator functions.
 */
public interface Mutator {

    /**
     * Mutate a given automaton.
     * 
     * @param original The original timed automaton.
     * @return A new mutated automaton.
     */
    TimedAutomaton mutate(TimedAutomaton original);

    /**
     * Select a transition leaving a state with fault(s), or an arbitrary transition otherwise.
     * @param mutant The automaton to select from.
     * @param rand The random source.
     * @return The selected transition.
     */
    static Edge selectTransition(TimedAutomaton mutant, Random rand) {
        // Each withFaults call draws from rand, so the state used below may differ from the one
        // tested here.
        if (mutant.withFaults(rand).isPresent()) {
            List<Edge> transFromMostFaults = mutant.getTransitions(mutant.withFaults(rand).get());
            // Half the time, and only when that state has outgoing transitions, it picks from
            // them; otherwise it falls back to any transition.
            if ((rand.nextBoolean()) && (transFromMostFaults != null) && !transFromMostFaults.isEmpty()) {
                return CollectionUtil.anyRandom(transFromMostFaults, rand);
            }
        }

        // Needs a non-empty transition list; callers check this before calling.
        Edge selectedTrans = CollectionUtil.anyRandom(mutant.getTransitionList(), rand);
        return selectedTrans;
    }
}
