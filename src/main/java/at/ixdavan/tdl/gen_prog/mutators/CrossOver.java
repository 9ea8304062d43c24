/*
 * Builds one offspring automaton from two parents by walking both in step from their initial
 * locations. Each offspring location stands for a pair of parent locations, keyed by their
 * concatenated ids and given a short name l0, l1 and so on. A queue of (offspring, first, second)
 * triples drives a breadth-first walk. At each triple, matching transitions of both parents are
 * followed together, while unmatched ones pair their target with a random location of the other
 * parent. The number of offspring locations is capped by maxNrLocs, and input self-loops with
 * resets are pruned afterwards.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Creates a (non-partial) cross over of two individuals.
 */
public class CrossOver<T> {

    public CrossOver(Random rand) {
        this.rand = rand;
    }

    /**
     * Random source for every choice during a crossover: guard and reset picks, partner locations
     * and whether to create a location.
     */
    private Random rand = null;

    /**
     * Upper bound on offspring locations; the private crossOver overwrites it on every call.
     */
    private int maxNrLocs;

    /**
     * Matches transitions by action only.
     */
    public Individual<T> crossOver(Individual<T> first, Individual<T> second) {
        return crossOver(first, second, false);
    }

    public Individual<T> crossOver(Individual<T> first, Individual<T> second, boolean full) {
        String shortStateName = "l0";
        // The pair of parent initial ids maps to l0, so later pairs that return to the initial
        // pair reuse it; for example, q0 and p0 give q0p0.
        String longName = first.getActualIndividual().getInitial().getId()
                + second.getActualIndividual().getInitial().getId();
        Location initial = new Location(shortStateName);
        List<Location> states = new ArrayList<>();

        Map<String, String> stateNameMap = new HashMap<>();
        Map<String, Location> mappedNameToOffspringState = new HashMap<>();

        stateNameMap.put(longName, shortStateName);

        states.add(initial);
        mappedNameToOffspringState.put(shortStateName, initial);

        // The offspring takes its alphabet and clocks from the first parent only.
        TimedAutomaton offSpring = new TimedAutomaton(states, initial, first.getActualIndividual().getAlphabet(), first.getActualIndividual().getClocks());

        crossOver(offSpring, first.getActualIndividual(), second.getActualIndividual(), stateNameMap, mappedNameToOffspringState, full);

        // The offspring's stop probability is the mean of the parents' values, so 0.2 and 0.4 give
        // 0.3.
        return new Individual<>(processInputSelfLoops(offSpring), null, (first.getStopProbMutation() + second.getStopProbMutation()) / 2.0, 0);

    }

    /**
     * Drops each input self-loop that resets clocks when its source has another transition with
     * the same action whose guard equals the loop's, or when either guard is true. The loop is
     * removed as soon as one such sibling is found.
     */
    private TimedAutomaton processInputSelfLoops(TimedAutomaton offSpring) {
        offSpring.getTransitionList().stream()
                .filter(t -> t.getSource().equals(t.getTarget()) && t.getAction().isInput() && !t.getResets().isEmpty())
                .forEach(selfLoop -> {
                    Optional<Edge> transitionToRemove = Optional.empty();
                    do {
                        for (Edge otherFromSource : offSpring.getTransitions(selfLoop.getSource())) {
                            if (otherFromSource != selfLoop && otherFromSource.getAction().equals(selfLoop.getAction()) && 
                                    (otherFromSource.getGuard().equals(selfLoop.getGuard())
                                    || otherFromSource.getGuard().isTrue()
                                    || selfLoop.getGuard().isTrue())) {
                                transitionToRemove = Optional.of(selfLoop);
                                break;
                            }
                        }
                        transitionToRemove.ifPresent(offSpring::removeTransition);
                        transitionToRemove = Optional.empty();
                    } while (transitionToRemove.isPresent() && !transitionToRemove.get().equals(selfLoop));
                });
        offSpring.resetTransitionList();
        return offSpring;

    }

    /**
     * Runs the breadth-first walk. stateNameMap maps pair keys to short names, and
     * mappedNameToOffspringState maps those names to offspring locations; both are seeded with the
     * initial pair.
     */
    private void crossOver(TimedAutomaton offSpring, TimedAutomaton first, TimedAutomaton second,
            Map<String, String> stateNameMap, Map<String, Location> mappedNameToOffspringState, boolean full) {
        LinkedList<Triple<Location, Location, Location>> schedule = new LinkedList<>();

        schedule.add(Triple.of(offSpring.getInitial(), first.getInitial(), second.getInitial()));

        Set<Triple<Location, Location, Location>> visited = new HashSet<>();

        // Numbering starts at 1 because l0 is already the initial location.
        int id = 1;

        // The cap is the larger parent's location count, so parents with 3 and 5 locations allow
        // at most 5 offspring locations. Any value set through setMaxNrLocs is replaced here.
        maxNrLocs = Math.max(first.getStates().size(), second.getStates().size());

        while (!schedule.isEmpty()) {
            Triple<Location, Location, Location> current = schedule.poll();
            // A triple is marked visited when polled, not when queued, so the same triple can be
            // queued more than once; it is processed only the first time.
            if (!visited.add(current)) {
                continue;
            }
            
            Location offSpringCurrent = current.getLeft();
            Location firstCurrent = current.getMiddle();
            Location secondCurrent = current.getRight();
            
            List<Edge> firstTransitions = first.getTransitions(firstCurrent);
            List<Edge> secondTransitions = second.getTransitions(secondCurrent);
            
            List<Pair<Edge, Edge>> commonTransitions = new ArrayList<>();           
            List<Edge> firstOnlyTransitions = new ArrayList<>();
            List<Edge> secondOnlyTransitions = new ArrayList<>();
            
            // With full set, two transitions match only if action, guard and resets are all equal;
            // otherwise equal actions suffice.
            BiPredicate<Edge, Edge> similarTransition =
                    full ?
                    (t1, t2) -> t1.getAction().equals(t2.getAction()) &&
                    t1.getGuard().equals(t2.getGuard()) &&
                    t1.getResets().equals(t2.getResets())
                    :
                    (t1, t2) -> t1.getAction().equals(t2.getAction());
            
            // A null transition list is treated as having no outgoing transitions.
            if (firstTransitions != null) {
            for (Edge t1 : firstTransitions) {
                boolean foundMatch = false;
                
                if (secondTransitions != null) {
                // One first-parent transition can match several second-parent transitions, and
                // each matching pair later yields its own offspring transition.
                for (Edge t2 : secondTransitions) {
                    if (similarTransition.test(t1, t2)) {
                        commonTransitions.add(Pair.of(t1, t2));
                        foundMatch = true;
                    }
                }
                }
                
                if (!foundMatch) {
                    firstOnlyTransitions.add(t1);
                }
            }
            }
            
            // Second-parent transitions are only checked for a match here, because matched ones
            // were already paired in the loop above.
            if (secondTransitions != null) {
            for (Edge t1 : secondTransitions) {
                boolean foundMatch = false;
                
                if (firstTransitions != null) {
                for (Edge t2 : firstTransitions) {
                    if (similarTransition.test(t1, t2)) {
                        foundMatch = true;
                    }
                }
                }
                
                if (!foundMatch) {
                    secondOnlyTransitions.add(t1);
                }
            }
            }

            for (Pair<Edge, Edge> common : commonTransitions) {
                Edge commonFirst = common.getLeft();
                Edge commonSecond = common.getRight();
                
                Location targetLeft = commonFirst.getTarget();
                // When the very same Edge object sits in both lists, the second component stays at
                // secondCurrent instead of following the edge.
                Location targetRight = commonFirst == commonSecond ? secondCurrent : commonSecond.getTarget();
                
                // The pair key concatenates both ids, using _n for a missing second location.
                String offTargetName = targetLeft.getId() + (
                        targetRight == null ? "_n" : targetRight.getId()); 

                Location offSpringTarget = null;

                if (stateNameMap.containsKey(offTargetName)) {
                    String mappedName = stateNameMap.get(offTargetName);
                    offSpringTarget = mappedNameToOffspringState.get(mappedName);
                } else {
                    // Once the cap is reached, a pair with no location yet is skipped and this
                    // transition is dropped; pairs already mapped are still reused.
                    if (offSpring.getStates().size() >= maxNrLocs) {                        
                        continue;
                    }
                    
                    String newName = "l" + id++;
                    stateNameMap.put(offTargetName, newName);
                    
                    offSpringTarget = new Location(newName);
                    offSpring.getStates().add(offSpringTarget);

                    mappedNameToOffspringState.put(newName, offSpringTarget);
                }
                // Guard and resets are each taken from either parent by an independent coin flip.
                // The action is the first parent's, which the match predicate makes equal to the
                // second's.
                offSpring.addTransition(offSpringCurrent,
                        offSpringTarget,
                        rand.nextBoolean() ? commonFirst.getGuard() : commonSecond.getGuard(),
                        rand.nextBoolean() ? commonFirst.getResets() : commonSecond.getResets(),
                        commonFirst.getAction());
                
                Triple<Location, Location, Location> next = Triple.of(offSpringTarget, targetLeft, targetRight);
                
                // Only triples already processed are filtered here; duplicates still in the queue
                // are dropped when polled.
                if (!visited.contains(next)) {
                    schedule.add(next);
                }
            }
            
            for (Edge firstOnly : firstOnlyTransitions) {
                // The first-only target is paired with a random second-parent location, which a
                // coin flip replaces with a location from withFaults when one is present.
                Location secondTarget = CollectionUtil.anyRandom(second.getStates(), rand);
                Optional<Location> secondTargetFaults = second.withFaults(rand); 
                
                if (secondTargetFaults.isPresent() && rand.nextBoolean()) {
                    secondTarget = secondTargetFaults.get();
                } 
                
                String offTargetName = firstOnly.getTarget().getId() + (
                        (secondTarget == null ? "_n" : secondTarget.getId()));

                Location offSpringTarget = null;

                if (stateNameMap.containsKey(offTargetName)) {
                    String mappedName = stateNameMap.get(offTargetName);
                    offSpringTarget = mappedNameToOffspringState.get(mappedName);
                } else {                    
                    if (offSpring.getStates().size() >= maxNrLocs) {                      
                        continue;
                    }

                    // Unlike matched transitions, a one-sided transition creates a new location
                    // only with even odds and is otherwise dropped; a pair already mapped is
                    // always reused.
                    if (!rand.nextBoolean()) {
                        continue;
                    }
                    
                    String newName = "l" + id++;
                    stateNameMap.put(offTargetName, newName);
                    
                    offSpringTarget = new Location(newName);
                    offSpring.getStates().add(offSpringTarget);

                    mappedNameToOffspringState.put(newName, offSpringTarget);
                }
                offSpring.addTransition(offSpringCurrent,
                        offSpringTarget,
                        firstOnly.getGuard(),
                        firstOnly.getResets(),
                        firstOnly.getAction());
                
                Triple<Location, Location, Location> next = Triple.of(offSpringTarget, firstOnly.getTarget(), secondTarget);
                
                if (!visited.contains(next)) {
                    schedule.add(next);
                }
            }
            
            for (Edge secondOnly : secondOnlyTransitions) {
                Location firstTarget = CollectionUtil.anyRandom(first.getStates(), rand);
                Optional<Location> firstTargetFaults = first.withFaults(rand); 
                
                if (firstTargetFaults.isPresent() && rand.nextBoolean()) {
                    firstTarget = firstTargetFaults.get();
                }
                
                // A null first location contributes the prefix n_ to the key.
                String firstId = firstTarget == null ? "n_" : firstTarget.getId();
                
                String offTargetName = firstId + secondOnly.getTarget().getId();

                Location offSpringTarget = null;

                if (stateNameMap.containsKey(offTargetName)) {
                    String mappedName = stateNameMap.get(offTargetName);
                    offSpringTarget = mappedNameToOffspringState.get(mappedName);
                } else {                
                    if (offSpring.getStates().size() >= maxNrLocs) {                        
                        continue;
                    }
                    
                    if (!rand.nextBoolean()) {
                        continue;
                    }
                    
                    String newName = "l" + id++;
                    stateNameMap.put(offTargetName, newName);
                    
                    offSpringTarget = new Location(newName);
                    offSpring.getStates().add(offSpringTarget);

                    mappedNameToOffspringState.put(newName, offSpringTarget);
                }
                offSpring.addTransition(offSpringCurrent,
                        offSpringTarget,
                        secondOnly.getGuard(),
                        secondOnly.getResets(),
                        secondOnly.getAction());
                
                // The triple keeps the chosen first-parent location as the partner state for
                // further steps.
                Triple<Location, Location, Location> next = Triple.of(offSpringTarget, firstTarget, secondOnly.getTarget());
                
                if (!visited.contains(next)) {
                    schedule.add(next);
                }
                
            }
        }
    }

    public int getMaxNrLocs() {
        return maxNrLocs;
    }

    public void setMaxNrLocs(int maxNrLocs) {
        this.maxNrLocs = maxNrLocs;
    }

    /**
     * Takes the smaller average, rounds it up and adds one, so averages 3.2 and 4.5 give 5.
     */
    public void setMaxNrLocs(double averageNrLocs, double averageNrLocsFailing) {
        maxNrLocs = (int) Math.ceil(Math.min(averageNrLocs, averageNrLocsFailing)) + 1;
    }

}
