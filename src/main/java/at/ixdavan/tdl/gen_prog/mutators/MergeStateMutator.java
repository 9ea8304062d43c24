/*
 * Merges the target of a random non-self-loop input transition into its source in a copy of the
 * automaton. After that transition is removed, the target's outgoing transitions are copied onto
 * the source and incoming ones are redirected to the source. The target location is then dropped,
 * and the source becomes initial if the target was. It returns null when no such input transition
 * exists.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Select an input transition (not a self-loop) and merge its target state into its source (partial timed automaton copy).
 */
public class MergeStateMutator implements Mutator {

    private Random randSource;

    public MergeStateMutator(Random randSource) {
        this.randSource = randSource;
    }

    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        TimedAutomaton mutant = original.copy();
        // Reset before the filter below reads the transition list.
        mutant.resetTransitionList();

        List<Edge> inputsNotSelfLoop = mutant.getTransitionList().stream().filter(t -> (t.getAction().isInput()
                && (!t.getSource().equals(t.getTarget()))))
                .collect(Collectors.toList());

        if (inputsNotSelfLoop.isEmpty()) {
            return null;
        }

        Edge mutatedInput = CollectionUtil.anyRandom(inputsNotSelfLoop, randSource);

        mutant.removeTransition(mutatedInput);

        Location source = mutatedInput.getSource();
        Location target = mutatedInput.getTarget();

        // copy transitions from target
        List<Edge> transFromTarget = mutant.getTransitions(target);
        if (transFromTarget != null) {
            for (Edge t : transFromTarget) {
                Location newTarget = t.getTarget();

                // need to avoid creating new self loops from target state
                if (newTarget.equals(target)) {
                    // A loop on the target therefore becomes a loop on the source.
                    newTarget = source;
                }

                mutant.addTransition(source,
                        newTarget,
                        t.getGuard(),
                        t.getResets(),
                        t.getAction());
            }
        }

        // The target's outgoing transitions are removed only after their copies exist on the
        // source.
        mutant.removeTransitions(target);
        mutant.resetTransitionList();

        // Collected into a list first because the loop below removes and adds transitions.
        List<Edge> transToTarget = mutant.getTransitionList().stream().filter(t -> t.getTarget().equals(target)).collect(Collectors.toList());

        for (Edge t : transToTarget) {
            mutant.removeTransition(t);
            Location oldSource = t.getSource();

            // should have been mutated above
            if (oldSource.equals(target)) {
                throw new RuntimeException("should have been mutated above");
            }

            mutant.addTransition(oldSource,
                    source,
                    t.getGuard(),
                    t.getResets(),
                    t.getAction());
        }

        mutant.getStates().remove(target);

        // The source becomes initial so that the automaton still has an initial location after the
        // target is removed.
        if (mutant.getInitial().equals(target)) {
            mutant.setInitial(source);
        }

        mutant.resetTransitionList();

        return mutant;
    }

}
