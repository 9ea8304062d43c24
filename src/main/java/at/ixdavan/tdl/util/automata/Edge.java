package at.ixdavan.tdl.util.automata;

import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.util.HashSet;
import java.util.Set;

/**
 * A transition from source to target, taken on an action when its guard holds, resetting the given
 * clocks. The copies own their guard and reset set, so editing a copy leaves this edge unchanged.
 */
public class Edge {
    private Location source;
    private Location target;
    private ClockGuard guard;
    private Set<Clock> resets;
    private Action action;

    public Edge(Location source, Location target, ClockGuard guard, Set<Clock> resets, Action action) {
        this.source = source;
        this.target = target;
        this.guard = guard;
        this.resets = resets;
        this.action = action;
    }

    public Location getSource() {
        return source;
    }

    public Location getTarget() {
        return target;
    }

    public ClockGuard getGuard() {
        return guard;
    }

    public Set<Clock> getResets() {
        return resets;
    }

    public Action getAction() {
        return action;
    }

    public Edge copy() {
        return copyButReplace(guard.copy());
    }

    public Edge copyButReplace(ClockGuard newGuard) {
        return new Edge(source, target, newGuard, new HashSet<>(resets), action);
    }

    public Edge copyButReplaceSource(Location newSource) {
        return new Edge(newSource, target, guard.copy(), new HashSet<>(resets), action);
    }

    public Edge copyButReplaceTarget(Location newTarget) {
        return new Edge(source, newTarget, guard.copy(), new HashSet<>(resets), action);
    }

    public Edge copyButReplaceResets(Set<Clock> newResets) {
        return new Edge(source, target, guard.copy(), newResets, action);
    }

}
