/*
 * Deletes one transition that leads into a location with no outgoing transitions. The candidates
 * are found in a copy of the input automaton, and null is returned when there are no transitions
 * or no such dead-end edge.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class RemoveLeaveMutator implements Mutator {

  private Random randSource;

  public RemoveLeaveMutator(Random randSource) {
    this.randSource = randSource;
  }

  @Override
  public TimedAutomaton mutate(TimedAutomaton original) {
    TimedAutomaton mutant = original.copy();
    if(mutant.getTransitionList().isEmpty()) {
      return null;
    }
    // Outgoing edges are looked up in the original; the mutant is a copy of it, so both should
    // agree. A missing entry (null) counts the same as an empty list.
    List<Edge> leaves = mutant.getTransitionList().stream().filter(t -> 
          original.getTransitions(t.getTarget()) == null || original.getTransitions(t.getTarget()).isEmpty())
            .collect(Collectors.toList());
    if(leaves.isEmpty()) {
      return null;
    }
    Edge selectedTransition = CollectionUtil.anyRandom(leaves, randSource);
    // The edge is removed straight from the mutant's per-source list, so resetTransitionList is
    // called afterwards to rebuild the flat list from those lists.
    mutant.getTransitions(selectedTransition.getSource()).remove(selectedTransition);
    mutant.resetTransitionList();

    return mutant;
  }
}
