/*
 * Adds a location with the given id to a timed automaton. The mutation is valid only while no
 * existing location already has that id.
 */
package at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation;

import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

public class AddStateManualMutation implements ManualMutation {

    private String stateName;

    public AddStateManualMutation(String stateName) {
        this.stateName = stateName;
    }

    @Override
    public void performInplace(TimedAutomaton ta) {
        // Adds the location unconditionally, so a duplicate id is kept out only when isValid is
        // checked first.
        ta.getStates().add(new Location(stateName));
    }

    @Override
    public boolean isValid(TimedAutomaton ta) {
        return !ta.getStates().stream().anyMatch(s -> s.getId().equals(stateName));
    }

    @Override
    public String description() {
        return String.format("add loc \"%s\"", stateName);
    }
}
