/*
 * Deletes one transition, chosen by Mutator.selectTransition, from a copy of the input automaton.
 * An automaton without transitions yields null.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.Random;

public class RemoveTransitionMutator implements Mutator {

  private Random randSource;

  public RemoveTransitionMutator(Random randSource) {
    this.randSource = randSource;
  }

  @Override
  public TimedAutomaton mutate(TimedAutomaton original) {
    TimedAutomaton mutant = original.copy();
    // The check guards selectTransition, which would otherwise be asked to pick from nothing.
    if(mutant.getTransitionList().isEmpty()) {
      return null;
    }
    Edge selectedTransition = Mutator.selectTransition(mutant, randSource);
    mutant.removeTransition(selectedTransition);
    mutant.resetTransitionList();

    return mutant;
  }
}
