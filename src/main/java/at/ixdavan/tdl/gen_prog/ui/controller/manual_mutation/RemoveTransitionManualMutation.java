/*
 * Removes every edge leaving a source location that has a given action and target, whatever its
 * guard or resets, and then calls the automaton's resetTransitionList. Validity checks only that
 * the locations and the action exist, not that a matching edge does.
 */
package at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;

import java.util.List;

public class RemoveTransitionManualMutation implements ManualMutation {

    private Location target;
    private Action action;
    private Location source;

    public RemoveTransitionManualMutation(Location source, Action action, Location target) {
        this.source = source;
        this.action = action;
        this.target = target;
    }

    @Override
    public void performInplace(TimedAutomaton ta) {
        List<Edge> transitionsFromSource = ta.getTransitions(source);
        // When getTransitions gives null for the source, nothing is removed.
        if (transitionsFromSource != null) {
            transitionsFromSource.removeIf(t -> t.getAction().equals(action) && t.getTarget().equals(target));
        }
        // Runs even when nothing matched, after the in-place removal on the list returned by
        // getTransitions.
        ta.resetTransitionList();
    }

    @Override
    public boolean isValid(TimedAutomaton ta) {
        return ta.getStates().contains(source)
                && ta.getStates().contains(target)
                && ta.getAlphabet().contains(action);
    }

    @Override
    public String description() {
        return String.format("remove edge %s -> %s -> %s",
                source.getId(),
                action.toString(),
                target.getId());
    }
}
