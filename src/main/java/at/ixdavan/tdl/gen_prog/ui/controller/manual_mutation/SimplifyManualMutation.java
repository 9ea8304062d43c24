/*
 * Runs the automaton simplifier in place, passing the "all" flag through to it. The mutation is
 * accepted for any automaton.
 */
package at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation;

import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

public class SimplifyManualMutation implements ManualMutation {

    private boolean all;

    public SimplifyManualMutation(boolean all) {
        this.all = all;
    }

    @Override
    public void performInplace(TimedAutomaton ta) {
        // A fresh simplifier is built on each call, so no simplifier instance is shared between
        // applications.
        TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(all);
        simplifier.simplify(ta);
    }

    @Override
    public boolean isValid(TimedAutomaton ta) {
        return true;
    }

    @Override
    public String description() {
        return "simplify" + (all ? " all" : "");
    }
}
