package at.ixdavan.tdl.util.automata;

import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.ClockConstraint;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TimedAutomataSimplifier {

	private boolean all;

	public TimedAutomataSimplifier(boolean all) {
		this.all = all;
	}

	public TimedAutomataSimplifier() {
		this(false);
	}

	/**
	 * Repeats all passes until none of them changes the automaton, because edges removed in one
	 * pass can leave locations unreachable for the next.
	 */
	public void simplify(TimedAutomaton ta) {
		boolean changed = false;
		do {
			changed = false;
			Set<Location> unreachable = findUnreachableStates(ta);
			changed |= removeUnreachable(ta, unreachable);
			changed |= removeUnnecessaryOutputUpperBounds(ta);

			ta.resetTransitionList();

			if (all) {
				// The stream is lazy and is consumed only inside removeCompetingInputs, after the
				// count below is taken.
				Stream<Edge> outputs = findOutputsWithTrueGuard(ta);

				int nrTransBefore = ta.getTransitionList().size();
				removeCompetingInputs(ta, outputs);
				ta.resetTransitionList();
				// Only a drop in the number of transitions counts as a change here.
				changed |= ta.getTransitionList().size() < nrTransBefore;
			}
		} while (changed);
	}

	/** Replaces each input self-loop with a reset by a new state: the new state gets copies of the
	 * location's outgoing transitions, and the self-loop becomes a pair of transitions between the
	 * location and the new state.
	 */
	private void unrollInputSelfLoopsWithReset(TimedAutomaton ta) {
		Optional<Edge> selfLoopWithResetOpt = null;
		do {
			// Searched afresh after each unroll because the transitions have changed. The loop
			// ends once no input self-loop with a reset remains.
			selfLoopWithResetOpt = ta
					.getTransitionList()
					.stream()
					.filter(t -> t.getSource().equals(t.getTarget())
							&& t.getAction().isInput() && !t.getResets().isEmpty()).findAny();

			if (selfLoopWithResetOpt.isPresent()) {
				Edge selfLoopWithReset = selfLoopWithResetOpt.get();

				Location newState = findNewState(ta);
				ta.getStates().add(newState);

				// Removed before copying, so the new state does not inherit the self-loop.
				// Otherwise it would get a self-loop with a reset of its own and the loop would
				// never end.
				ta.removeTransition(selfLoopWithReset);

				// copy transitions
				for (Edge neighbourTransition : ta.getTransitions(selfLoopWithReset.getSource())) {
					ta.addTransition(neighbourTransition.copyButReplaceSource(newState));
				}

				ta.addTransition(selfLoopWithReset.getSource(), newState, selfLoopWithReset.getGuard().copy(),
						new HashSet<>(selfLoopWithReset.getResets()), selfLoopWithReset.getAction());
				ta.addTransition(newState, selfLoopWithReset.getSource(), selfLoopWithReset.getGuard().copy(),
						new HashSet<>(selfLoopWithReset.getResets()), selfLoopWithReset.getAction());
				ta.resetTransitionList();
			}
		} while (selfLoopWithResetOpt.isPresent());
	}

	private Location findNewState(TimedAutomaton ta) {
		// picks the first unused name of the form "s" + id
		int id = 0;
		// Example: with s0 and s1 taken, this returns s2.
		do {
			int finalId = id;
			boolean nameUsed = ta.getStates().stream().anyMatch(s -> s.getId().equals("s" + finalId));

			if (nameUsed) {
				id++;
			} else {
				return new Location("s" + id);
			}
		} while (true);
	}

	private void removeInputsSelfLoopsWithoutReset(TimedAutomaton ta) {
		ta.getTransitionList()
				.stream()
				.filter(t -> t.getSource().equals(t.getTarget())
						&& t.getAction().isInput() && t.getResets().isEmpty())
				.forEach(selfLoop -> ta.removeTransition(selfLoop));

	}

	private boolean removeUnnecessaryOutputUpperBounds(TimedAutomaton ta) {
		boolean changed = false;
		for (Clock c : ta.getClocks()) {
			for (Location s : ta.getStates()) {
				// A location with no outgoing transitions gives null here and is skipped.
				if (ta.getTransitions(s) == null) {
					continue;
				}
				// This is vacuously true when s has no incoming transitions.
				boolean allReachingResetC = ta.getTransitionList().stream()
						.filter(t -> t.getTarget().equals(s))
						// t resets c
						.allMatch(t -> t.getResets().contains(c));
				if (allReachingResetC) {
					// Collected into a list first because the loop below removes and adds
					// transitions of s.
					List<Edge> outputsInS = ta.getTransitions(s)
							.stream()
							.filter(t -> !t.getAction().isInput())
							.collect(Collectors.toList());
					for (Edge o : outputsInS) {
						ClockGuard guard = o.getGuard();
						// if the guard is only about clock c and has an upper bound in it (i.e. <= or <)
						if (guard.getConstraints().stream()
								.allMatch(constraint -> constraintOnClock(constraint, c))
								&& guard.getConstraints()
										.stream()
										.anyMatch(
												constraint -> constraint.getRelation() == ClockConstraint.Relation.leq
														|| constraint.getRelation() == ClockConstraint.Relation.lt)) {
							// The lower bounds (>= and >) survive. An empty guard is never
							// rewritten, because it has no upper bound.
							ClockGuard guardReplacement = new ClockGuard();
							// keep only the lower bounds
							guard.getConstraints().stream()
									.filter(constr -> constr.getRelation() == ClockConstraint.Relation.geq
											|| constr.getRelation() == ClockConstraint.Relation.gt)
									.forEach(constr -> guardReplacement.add(constr.getClock(), constr.getK(),
											constr.getRelation()));
							ta.removeTransition(o);
							ta.addTransition(o.copyButReplace(guardReplacement));
							changed = true;
						}
					}

				}
			}
		}
		return changed;
	}

	private boolean constraintOnClock(ClockConstraint constraint, Clock c) {
		return constraint.getClock().equals(c);
	}

	private void removeCompetingInputs(TimedAutomaton ta, Stream<Edge> outputs) {
		// Every input leaving the source of an unguarded output is removed.
		outputs.map(Edge::getSource).forEach(source -> ta.removeInputs(source));
	}

	private Stream<Edge> findOutputsWithTrueGuard(TimedAutomaton ta) {
		return ta.getTransitionList()
				.stream()
				.filter(t -> !t.getAction().isInput() && t.getGuard().getConstraints().isEmpty());
	}

	private boolean removeUnreachable(TimedAutomaton ta, Set<Location> unreachable) {
		for (Location s : unreachable) {
			ta.getStates().remove(s);
			if (ta.getTransitions(s) != null) {
				ta.removeTransitions(s);
			}
		}
		ta.resetTransitionList();
		// True if at least one location was removed.
		return !unreachable.isEmpty();
	}

	private Set<Location> findUnreachableStates(TimedAutomaton ta) {
		// Breadth-first search from the initial location. Any location that is never dequeued is
		// unreachable.
		Set<Location> potentiallyUnreachable = new HashSet<>(ta.getStates());
		Queue<Location> schedule = new LinkedList<>();
		Set<Location> visited = new HashSet<>();
		schedule.add(ta.getInitial());
		while (!schedule.isEmpty()) {
			Location current = schedule.remove();
			potentiallyUnreachable.remove(current);
			List<Edge> currentTrans = ta.getTransitions(current);
			// needed if current has no outgoing transitions; a location queued again is processed once
			if (visited.add(current) && currentTrans != null) {
				for (Edge t : currentTrans) {
					if (visited.contains(t.getTarget())) {
						continue;
					}
					// Because visited is set on dequeue, a location can be queued again before it
					// is reached.
					schedule.add(t.getTarget());
				}
			}
		}
		return potentiallyUnreachable;
	}
}
