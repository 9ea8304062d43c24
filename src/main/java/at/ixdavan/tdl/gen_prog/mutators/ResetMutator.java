/*
 * Changes which clocks one transition resets, working on a copy of the input automaton. The chosen
 * transition is removed and re-added as a copy with an edited reset set. Null is returned when
 * there are no transitions.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class ResetMutator implements Mutator {
  private Random randSource;

  public ResetMutator(Random randSource) {
    this.randSource = randSource;
  }

  @Override
  public TimedAutomaton mutate(TimedAutomaton original) {
    TimedAutomaton mutant = original.copy();

    if (mutant.getTransitionList().isEmpty()) {
      return null;
    }

    Edge trans = Mutator.selectTransition(mutant, randSource);

    mutant.removeTransition(trans);

    // An empty reset set can only grow, so one random clock of the automaton is added.
    if (trans.getResets().isEmpty()) {
      Set<Clock> newResets = new HashSet<>();
      newResets.add(CollectionUtil.anyRandom(mutant.getClocks(), randSource));
      mutant.addTransition(trans.copyButReplaceResets(newResets));
    } else if (randSource.nextBoolean() ) {
      // Add a random clock to the existing resets
      Set<Clock> newResets = new HashSet<>(trans.getResets());
      // If the random clock is already reset here, the HashSet ignores the duplicate and the
      // mutant's resets are unchanged.
      newResets.add(CollectionUtil.anyRandom(mutant.getClocks(), randSource));
      mutant.addTransition(trans.copyButReplaceResets(newResets));
    } else {
      Set<Clock> newResets = new HashSet<>(trans.getResets());
      // The set is copied into a list so a uniform random pick is possible. The set is non-empty
      // on this branch, so exactly one clock is dropped.
      newResets.remove(CollectionUtil.anyRandom(new ArrayList<>(newResets), randSource));
      mutant.addTransition(trans.copyButReplaceResets(newResets));
    }
    return mutant;
  }

}
