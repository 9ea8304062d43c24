/*
 * Adds one edge to a timed automaton, running from a source to a target under an action, a clock
 * guard and a set of clock resets. The mutation is valid only when both locations and the action
 * already belong to the automaton, along with every clock that is reset or guarded.
 */
package at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation;

import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.util.Set;
import java.util.stream.Collectors;

public class AddTransitionManualMutation implements ManualMutation {

    private Location target;
    private ClockGuard guard;
    private Action action;
    private Location source;
    private Set<Clock> resets;

    public AddTransitionManualMutation(Location source, Action action, ClockGuard guard, Location target, Set<Clock> resets) {
        this.source = source;
        this.action = action;
        this.guard = guard;
        this.target = target;
        this.resets = resets;
    }

    @Override
    public void performInplace(TimedAutomaton ta) {
        ta.addTransition(source, target, guard, resets, action);
    }

    @Override
    public boolean isValid(TimedAutomaton ta) {
        // The parser builds fresh Location, Action and Clock objects from names, so these
        // membership checks depend on how those types define equality. A guard without constraints
        // and an empty reset set both pass.
        return ta.getStates().contains(source)
                && ta.getStates().contains(target)
                && ta.getAlphabet().contains(action)
                && resets.stream().allMatch(r -> ta.getClocks().contains(r))
                && guard.getConstraints().stream().allMatch(constr -> ta.getClocks().contains(constr.getClock()));
    }

    @Override
    public String description() {
        // Reset names are joined by commas with no spaces, so resets x and y print as {x,y} in the
        // set's iteration order.
        return String.format("add edge %s -> %s -> %s if %s {%s}",
                source.getId(),
                action.toString(),
                target.getId(),
                guard.toString(),
                resets.stream().map(Clock::getName).collect(Collectors.joining(",")));
    }
}
