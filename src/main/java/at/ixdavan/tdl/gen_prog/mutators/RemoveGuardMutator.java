/*
 * Weakens the guard of one transition in a copy of a timed automaton. It picks at random among
 * transitions whose guard has at least one constraint. A coin flip then replaces that transition
 * with a copy whose guard is either empty or lacks one randomly chosen constraint. The original
 * automaton is never edited, and null comes back when no transition carries a constraint.
 */
package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.ClockConstraint;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class RemoveGuardMutator implements Mutator {
  /**
   * Drives both the choice of transition and the choice of which kind of weakening to apply.
   */
  private Random randSource;

  public RemoveGuardMutator(Random randSource) {
    this.randSource = randSource;
  }

  @Override
  public TimedAutomaton mutate(TimedAutomaton original) {
    TimedAutomaton mutant = original.copy();
    List<Edge> transWithGuard = mutant.getTransitionList().stream()
        .filter(t -> !t.getGuard().getConstraints().isEmpty())
            .collect(Collectors.toList());
    // With no constrained guard anywhere, there is nothing to weaken, so null is returned instead
    // of an unchanged copy.
    if (transWithGuard.isEmpty()) {
      return null;
    }
    Edge selectedTransition = CollectionUtil.anyRandom(transWithGuard, randSource);
    if (randSource.nextBoolean()) {
      // Transition loses all constraints
      mutant.removeTransition(selectedTransition);
      mutant.addTransition(selectedTransition.copyButReplace(new ClockGuard()));
    } else {
      // Transition loses one constraint
      List<ClockConstraint> constraints = new ArrayList<>(selectedTransition.getGuard()
          .getConstraints());
      // The constraints are first copied into a new list so the selected edge keeps its guard. The
      // filter above guarantees at least one constraint, so this pick always succeeds. A guard
      // with a single constraint ends up empty, just as in the other branch.
      constraints.remove(CollectionUtil.anyRandom(constraints, randSource));
      ClockGuard guardReplacement = new ClockGuard();
      constraints.forEach(constr -> guardReplacement.add(constr.getClock(), constr.getK(), constr
          .getRelation()));
      // The old edge leaves the mutant before its replacement is added, so the transition is
      // swapped rather than duplicated.
      mutant.removeTransition(selectedTransition);
      mutant.addTransition(selectedTransition.copyButReplace(guardReplacement));
    }
    return mutant;
  }
}
