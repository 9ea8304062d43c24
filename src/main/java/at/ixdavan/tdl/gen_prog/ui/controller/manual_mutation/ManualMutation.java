/*
 * Contract for timed-automaton edits: a validity check, an in-place application and a display
 * text.
 */
package at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation;

import at.ixdavan.tdl.util.automata.TimedAutomaton;

public interface ManualMutation {
    void performInplace(TimedAutomaton ta);

    boolean isValid(TimedAutomaton ta);

    String description();
}
