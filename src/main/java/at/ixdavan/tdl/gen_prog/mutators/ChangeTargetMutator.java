/*
 * Redirects one transition, chosen with Mutator.selectTransition, to a different target location
 * in a copy of the automaton. It returns null when there are no transitions or fewer than two
 * locations.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.Optional;
import java.util.Random;

/**
 * Select an existing arbitrary transition and change its target (partial timed automaton copy).
 */
public class ChangeTargetMutator implements Mutator {

    private Random randSource;

    public ChangeTargetMutator(Random randSource) {
        this.randSource = randSource;
    }

    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        TimedAutomaton mutant = original.copy();

        if (mutant.getTransitionList().isEmpty() || (mutant.getStates().size() <= 1)) {
            return null;
        }

        Edge selectedTrans = Mutator.selectTransition(mutant, randSource);
        Location newTarget = selectedTrans.getTarget();

        // On a coin flip, each draw takes a location reported by withFaults when one is present,
        // and otherwise a uniformly random location. Drawing repeats until the target differs by
        // identity from the old one, which the check for at least two locations makes reachable.
        while (newTarget == selectedTrans.getTarget()) {
            
            Optional<Location> stateWithFaults = mutant.withFaults(randSource);
            
            if ((randSource.nextBoolean()) && (stateWithFaults.isPresent())) {
                newTarget = stateWithFaults.get();
            } else {
                newTarget = CollectionUtil.anyRandom(mutant.getStates(), randSource);
            }
            
        }

        mutant.removeTransition(selectedTrans);
        mutant.addTransition(selectedTrans.copyButReplaceTarget(newTarget));

        return mutant;
    }

}
