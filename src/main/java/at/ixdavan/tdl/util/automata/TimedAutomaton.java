package at.ixdavan.tdl.util.automata;

import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A timed automaton: locations with an initial one, an alphabet, clocks and the edges leaving each
 * location. It also counts the faults that test execution found per location.
 */
public class TimedAutomaton {
    private List<Location> states;
    private Location initial;
    private List<Action> alphabet;
    private List<Clock> clocks;
    /**
     * Outgoing edges per source. A location without outgoing edges has no entry.
     */
    private Map<Location, List<Edge>> transitions = new LinkedHashMap<>();
    /**
     * All edges, built on demand. Changing the edges through this class drops it, and
     * resetTransitionList drops it after edits made through a list from getTransitions.
     */
    private List<Edge> transitionList = null;
    private Map<Location, Integer> faults = new LinkedHashMap<>();

    public TimedAutomaton(List<Location> states, Location initial, List<Action> alphabet, List<Clock> clocks) {
        this.states = states;
        this.initial = initial;
        this.alphabet = alphabet;
        this.clocks = clocks;
    }

    public List<Location> getStates() {
        return states;
    }

    public Location getInitial() {
        return initial;
    }

    public void setInitial(Location initial) {
        this.initial = initial;
    }

    public List<Action> getAlphabet() {
        return alphabet;
    }

    public List<Clock> getClocks() {
        return clocks;
    }

    public Set<Clock> getClocksSet() {
        return new HashSet<>(clocks);
    }

    /**
     * The live list of edges leaving the location, or null if it has none.
     */
    public List<Edge> getTransitions(Location source) {
        return transitions.get(source);
    }

    public List<Edge> getInputEdge(Location source) {
        return edgesFrom(source, true);
    }

    public List<Edge> getOutputEdge(Location source) {
        return edgesFrom(source, false);
    }

    private List<Edge> edgesFrom(Location source, boolean input) {
        return transitions.getOrDefault(source, new ArrayList<>())
                .stream()
                .filter(t -> t.getAction().isInput() == input)
                .collect(Collectors.toList());
    }

    public List<Edge> getTransitionList() {
        if (transitionList == null) {
            transitionList = transitions.values().stream().flatMap(List::stream).collect(Collectors.toList());
        }
        return transitionList;
    }

    public void resetTransitionList() {
        transitionList = null;
    }

    public Edge addTransition(Location source, Location target, ClockGuard guard, Set<Clock> resets, Action action) {
        Edge edge = new Edge(source, target, guard, resets, action);
        addTransition(edge);
        return edge;
    }

    public void addTransition(Edge edge) {
        transitions.computeIfAbsent(edge.getSource(), s -> new ArrayList<>()).add(edge);
        transitionList = null;
    }

    public void removeTransition(Edge edge) {
        List<Edge> fromSource = transitions.get(edge.getSource());
        if (fromSource != null) {
            fromSource.remove(edge);
            if (fromSource.isEmpty()) {
                transitions.remove(edge.getSource());
            }
        }
        transitionList = null;
    }

    /**
     * Removes all edges leaving the location.
     */
    public void removeTransitions(Location source) {
        transitions.remove(source);
        transitionList = null;
    }

    /**
     * Removes the input edges leaving the location.
     */
    public void removeInputs(Location source) {
        getInputEdge(source).forEach(this::removeTransition);
    }

    /**
     * True if every location can be reached from the initial location.
     */
    public boolean connected() {
        Set<Location> visited = new HashSet<>();
        Queue<Location> schedule = new LinkedList<>();
        schedule.add(initial);
        while (!schedule.isEmpty()) {
            Location current = schedule.remove();
            if (visited.add(current) && transitions.containsKey(current)) {
                transitions.get(current).forEach(t -> schedule.add(t.getTarget()));
            }
        }
        return visited.containsAll(states);
    }

    public void addFault(Location location) {
        faults.merge(location, 1, Integer::sum);
    }

    public void resetFaults() {
        faults.clear();
    }

    /**
     * Draws a location of this automaton that has faults, each with a chance proportional to its
     * number of faults, or returns empty if none has faults.
     */
    public Optional<Location> withFaults(Random rand) {
        List<Location> faulty = faults.keySet().stream().filter(states::contains).collect(Collectors.toList());
        int total = faulty.stream().mapToInt(faults::get).sum();
        if (total == 0) {
            return Optional.empty();
        }
        int drawn = rand.nextInt(total);
        for (Location l : faulty) {
            drawn -= faults.get(l);
            if (drawn < 0) {
                return Optional.of(l);
            }
        }
        return Optional.empty();
    }

    /**
     * A copy with its own locations list, edges, guards and fault counts.
     */
    public TimedAutomaton copy() {
        TimedAutomaton copy = new TimedAutomaton(new ArrayList<>(states), initial, new ArrayList<>(alphabet),
                new ArrayList<>(clocks));
        transitions.values().forEach(fromSource -> fromSource.forEach(t -> copy.addTransition(t.copy())));
        copy.faults.putAll(faults);
        return copy;
    }
}
