package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.TimedAutomaton;

/**
 * This should not be used. Nevertheless, it is returned in case we cannot mutate. However, this case should be avoided.
 */
public class NullMutator implements Mutator {

    @Override
    public TimedAutomaton mutate(TimedAutomaton original) {
        // Returns an unchanged copy, never null, so callers always get a separate automaton.
        return original.copy();
    }

}
