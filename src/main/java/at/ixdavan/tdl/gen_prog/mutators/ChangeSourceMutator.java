/*
 * Moves one transition, chosen with Mutator.selectTransition, so that it starts at a different
 * location in a copy of the automaton. It returns null when there are no transitions or fewer than
 * two locations.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.Random;

/**
 * Select an existing arbitrary transition and change its source (partial timed automaton copy).
 */
public class ChangeSourceMutator implements Mutator {

    private Random randSource;

    public ChangeSourceMutator(Random randSource) {
        this.randSource = randSource;
    }

    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        TimedAutomaton mutant = original.copy();

        if (mutant.getTransitionList().isEmpty()) {
            return null;
        }

        // a single-state automaton offers no other source
        if (mutant.getStates().size() <= 1) {
            return null;
        }

        Edge selectedTrans = Mutator.selectTransition(mutant, randSource);
        // Because newSource starts equal to the old source, the loop draws at least once. It
        // compares by identity and ends because at least two locations exist.
        Location newSource = selectedTrans.getSource();

        Location oldSource = selectedTrans.getSource();

        while (newSource == oldSource) {
            newSource = CollectionUtil.anyRandom(mutant.getStates(), randSource);
        }

        // The old edge is removed and replaced by a copy with only the source changed.
        mutant.removeTransition(selectedTrans);
        mutant.addTransition(selectedTrans.copyButReplaceSource(newSource));
        mutant.resetTransitionList();

        return mutant;
    }

}
