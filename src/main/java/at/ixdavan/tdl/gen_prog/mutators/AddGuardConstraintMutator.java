/*
 * Adds one random clock constraint to the guard of one transition in a copy of the automaton,
 * leaving the original untouched. The transition comes from Mutator.selectTransition and the clock
 * from a uniform random draw. The generator extends a copy of the guard, and the edge is then
 * swapped for a copy that carries it. With no transitions it returns null.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.Random;

/**
 * Create a new guard constraint (partial timed automaton copy).
 */
public class AddGuardConstraintMutator implements Mutator {

    private Random randSource;
    private RandomTAGenerator taGen = null;

    public AddGuardConstraintMutator(Random randSource, RandomTAGenerator taGen) {
        this.randSource = randSource;
        this.taGen = taGen;
    }

    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        TimedAutomaton mutant = original.copy();

        if (mutant.getTransitionList().isEmpty()) {
            return null;
        }

        Edge selectedTrans = Mutator.selectTransition(mutant, randSource);

        Clock c = CollectionUtil.anyRandom(mutant.getClocks(), randSource);

        ClockGuard guardCopy = selectedTrans.getGuard().copy();

        mutant.removeTransition(selectedTrans);

        // The third argument is true when the action is not an input.
        taGen.addRandomConstraint(guardCopy, c, !selectedTrans.getAction().isInput());

        mutant.addTransition(selectedTrans.copyButReplace(guardCopy));
        return mutant;
    }

}
