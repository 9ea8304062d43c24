/*
 * Adds one transition, built by the generator, to a copy of the automaton and returns the copy,
 * leaving the original unchanged.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

/**
 * Add an arbitrary new transition (partial timed automaton copy).
 */
public class AddTransitionMutator implements Mutator {

    private RandomTAGenerator taGen = null;

    public AddTransitionMutator(RandomTAGenerator taGen) {
        this.taGen = taGen;
    }

    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        TimedAutomaton mutant = original.copy();
        taGen.addTransition(mutant);
        return mutant;
    }

}
