/*
 * Splits a location by redirecting one of its incoming transitions to a fresh location. The fresh
 * location then receives a copy of each of the old location's outgoing transitions. The work is
 * done on a copy of the input. Null is returned when the chosen location has no incoming
 * transitions.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class SplitStateMutator implements Mutator {
  private Random randSource;
  private RandomTAGenerator taGen;

  public SplitStateMutator(Random randSource, RandomTAGenerator taGen) {
    this.randSource = randSource;
    this.taGen = taGen;
  }

  @Override
  public TimedAutomaton mutate(TimedAutomaton original) {
    TimedAutomaton mutant = original.copy();
    Location randomState = chooseState(mutant);
    List<Edge> incomingTrans = mutant.getTransitionList().stream()
        .filter(t -> t.getTarget().equals(randomState)).collect(Collectors.toList());
    // A location that nothing leads into cannot be split, so no mutant is produced.
    if(incomingTrans.isEmpty()) {
      return null;
    }
    // Picks the lowest unused id of the form "s"+n, as in the sink-state mutator.
    int id = 0;
    while (true) {
      final int finalId = id;
      if(!mutant.getStates().stream().anyMatch(s -> s.getId().equals("s" + finalId))) {
        break;
      }
      id++;
    }
    Location newState = new Location("s" + id);
    Edge mutateTransition = CollectionUtil.anyRandom(incomingTrans, randSource);
    // Removing the edge before adding its redirected copy keeps the edge count the same, so the
    // split moves exactly one entry into the new location.
    mutant.removeTransition(mutateTransition);
    Edge redirectedTransition = mutateTransition.copyButReplaceTarget(newState);
    mutant.addTransition(redirectedTransition);
    mutant.getStates().add(newState);
    List<Edge> transFromState = mutant.getTransitions(randomState);
    // The new location is given outgoing edges only when the chosen location has an entry in the
    // transition map.
    if (transFromState != null) {
      for(Edge t : transFromState) {
        // Each guard is deep-copied so later guard mutations on one location cannot change the
        // other, while the resets and action are passed through as they are.
        mutant.addTransition(newState, t.getTarget(), t.getGuard().copy(), t.getResets(), t.getAction());
      }
    }
    // Rebuilds the flat transition list after the edges were added one by one.
    mutant.resetTransitionList();
    return mutant;
  }

  /**
   * Half the time, and only if withFaults yields a location, the split targets that location.
   * Otherwise any location is chosen uniformly.
   */
  private Location chooseState(TimedAutomaton mutant) {
    if(randSource.nextBoolean() && mutant.withFaults(randSource).isPresent()) {
      return mutant.withFaults(randSource).get();
    }
    return CollectionUtil.anyRandom(mutant.getStates(), randSource);
  }
}
