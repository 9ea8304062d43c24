/*
 * Replays a timed test case of absolute timestamps and actions against a timed automaton, and
 * returns a verdict with two progress scores. Both public entry points start from the initial
 * location with every clock at zero and a fresh choice counter, then call the recursive execute.
 * Each call consumes one step: it advances the clocks by the gap since the previous step, then
 * follows the single matching edge, stays in place on an unmatched input, or branches on copies of
 * the valuation when several edges match. The two stop flags decide whether nondeterminism ends
 * the run with a stop verdict or is explored. Each terminal verdict goes through logTest, which
 * keeps one entry per test case while logging is on.
 */
package at.ixdavan.tdl.gen_prog.fitness;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator.Verdict;
import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.ClockValuation;
import at.ixdavan.tdl.util.data.TimeTypeFunctions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;

public class TestCaseExecutor<T> implements ITestCaseExecutor<T> {

	/**
	 * Caps input branching: after a branch returns, the loop stops trying siblings once the
	 * run-wide choice counter exceeds this value.
	 */
	private static final int MAX_NR_CHOICES = 8;

	// Accumulator shared across recursive calls; set() keeps the maximum seen so far.
	private static class IntegerAccu {
		int value = 0;

		public void set(int newDepth) {
			// Because set keeps the maximum, the deepest or best-scoring path reached by any
			// branch wins, not the last one visited.
			value = Math.max(value, newDepth);
		}

		public void inc() {
			++value;
		}
	}

	private TimeTypeFunctions<T> timeFuncs;

	public TestCaseExecutor(TimeTypeFunctions<T> timeFuncs) {
		this.timeFuncs = timeFuncs;
	}

	/**
	 * When true, logTest records one verdict per test case in loggedTests until resetLoggedTest
	 * clears it.
	 */
	private boolean logTests = false;
	private List<Pair<TestCase<T>, FitnessCalculator.Verdict>> loggedTests = new ArrayList<>();

	/**
	 * When true, an input step with several enabled edges ends with InputNonDetStop instead of
	 * exploring each edge.
	 */
	private boolean stopOnInputNonDet = true;

	private boolean stopOnOutputNonDet = true;

	@Override
	public ImmutableTriple<FitnessCalculator.Verdict, Integer, Integer> execute(TimedAutomaton ta, TestCase<T> testCase) {
		// Steps are absolute timestamps, so the run starts at total time zero with all clocks
		// zero.
		ClockValuation<T> cv = new ClockValuation<T>(ta.getClocksSet(), timeFuncs.zero(), timeFuncs);
		IntegerAccu nrOutputsAccu = new IntegerAccu();
		IntegerAccu nrStepsAccu = new IntegerAccu();
		Verdict execResult = execute(nrOutputsAccu, nrStepsAccu, ta.getInitial(), cv, timeFuncs.zero(), 0, ta, testCase, 0, 0, null, new IntegerAccu());
		// The triple is ordered verdict, deterministic depth, output score.
		return new ImmutableTriple<FitnessCalculator.Verdict, Integer, Integer>(execResult, nrStepsAccu.value, nrOutputsAccu.value);
	}

	@Override
	public TestResult<T> getTestResult(TimedAutomaton ta, TestCase<T> testCase) {
		ClockValuation<T> cv = new ClockValuation<T>(ta.getClocksSet(), timeFuncs.zero(), timeFuncs);
		IntegerAccu nrOutputsAccu = new IntegerAccu();
		IntegerAccu nrStepsAccu = new IntegerAccu();
		List<Edge> transitions = new ArrayList<>();
		Verdict execResult = execute(nrOutputsAccu, nrStepsAccu, ta.getInitial(), cv, timeFuncs.zero(), 0, ta, testCase, 0, 0, transitions, new IntegerAccu());
		// TestResult's constructor takes outputs before steps, the reverse of the triple in
		// execute.
		return new TestResult<>(execResult, nrOutputsAccu.value, nrStepsAccu.value, transitions);
	}

	private Verdict execute(IntegerAccu nrOutputsAccu, IntegerAccu nrStepsAccu, Location currentState, ClockValuation<T> cv, T totalTime, int testCaseIndex,
			TimedAutomaton ta, TestCase<T> testCase, int nrOutputsOnPath, int nrDetStepsOnPath, List<Edge> transitions, IntegerAccu nrExploredChoices) {
		// Base case: every step was consumed without failing.
		if (testCaseIndex >= testCase.length()) {
			nrStepsAccu.set(nrDetStepsOnPath);
			return logTest(testCase, Verdict.Pass);
		}
		List<Edge> transFromState = ta.getTransitions(currentState);
		Pair<T, Action> currentStep = testCase.get(testCaseIndex);
		// Timestamps are absolute, so the wait is this step's time minus the time already elapsed;
		// for example, steps at 3 and 5 give delays of 3 and then 2.
		T currentDelay = timeFuncs.subtract(currentStep.getLeft(), totalTime);
		T newTotalTime = currentStep.getLeft();
		List<Pair<Edge, T>> outputsInState = new LinkedList<Pair<Edge, T>>();
		if (transFromState != null) {
			for (Edge t : transFromState) {
				if (!t.getAction().isInput()) {
					// Evaluated before cv.delay, so each output guard is checked against the
					// valuation at the start of the wait, bounded by the wait length.
					Optional<T> o = triggeredByDelay(t, cv, currentDelay);
					if (o.isPresent()) {
						outputsInState.add(new ImmutablePair<Edge, T>(t, o.get()));
					}
				}
			}
		}
		Action currentSymbol = currentStep.getRight();
		cv.delay(currentDelay);
		if (!currentSymbol.isInput()) {
			final Verdict result;
			// Several outputs can fire within the wait, so the output side is nondeterministic
			// here.
			if (outputsInState.size() > 1) {
				boolean wrongDelay = false;
				for (Pair<Edge, T> o : outputsInState) {
					if (correctOutput(cv, currentDelay, o.getKey(), o.getValue(), currentSymbol)) {
						// The output score is twice the number of matched outputs on the path: a
						// third correct output gives 6, while a wrong delay after two gives 2*2+1
						// = 5.
						nrOutputsAccu.set((nrOutputsOnPath + 1) * 2);
						if (transitions != null) {
							transitions.add(o.getKey());
						}
						if (!stopOnOutputNonDet) {
							// Each branch gets its own copy, because sibling branches must start
							// from the same valuation.
							ClockValuation<T> cvCopy = cv.copy();
							for (Clock clock : o.getKey().getResets()) {
								cvCopy.reset(clock);
							}
							// Counted once per explored output edge, unlike the input case, which
							// counts once per branching point.
							nrExploredChoices.inc();
							Verdict r = execute(nrOutputsAccu, nrStepsAccu, o.getKey().getTarget(), cvCopy, newTotalTime, testCaseIndex + 1, ta, testCase,
									nrOutputsOnPath + 1, nrDetStepsOnPath, transitions, nrExploredChoices);
							if (r == Verdict.Pass || r == Verdict.NonDetSome) {
								nrStepsAccu.set(nrDetStepsOnPath);
								return logTest(testCase, Verdict.NonDetSome);
							}
						}
					} else if (o.getKey().getAction().equals(currentSymbol)) {
						// The action matched but the firing delay did not, which is scored and
						// reported differently from a plain mismatch.
						wrongDelay = true;
					}
				}
				if (wrongDelay) {
					nrOutputsAccu.set((nrOutputsOnPath) * 2 + 1);
				}
				// In stop mode the matches above are still scored and recorded, but no branch is
				// explored.
				if (stopOnOutputNonDet) {
					result = Verdict.OutputNonDetStop;
					nrStepsAccu.set(nrDetStepsOnPath);
					return logTest(testCase, result);
				}
				if (wrongDelay) {
					nrStepsAccu.set(nrDetStepsOnPath);
					result = Verdict.WrongOutputDelay;
					return logTest(testCase, result);
				}
				result = Verdict.Fail;
				nrStepsAccu.set(nrDetStepsOnPath);
				return logTest(testCase, result);
			} else if (outputsInState.size() == 1) {
				Pair<Edge, T> p = outputsInState.get(0);
				if (correctOutput(cv, currentDelay, p.getKey(), p.getValue(), currentSymbol)) {
					nrOutputsAccu.set((nrOutputsOnPath + 1) * 2);
					if (transitions != null) {
						transitions.add(p.getKey());
					}
					// With one candidate there is no sibling, so cv is reset in place without a
					// copy.
					for (Clock clock : p.getKey().getResets()) {
						cv.reset(clock);
					}
					result = execute(nrOutputsAccu, nrStepsAccu, p.getKey().getTarget(), cv, newTotalTime, testCaseIndex + 1, ta, testCase, nrOutputsOnPath + 1,
							nrDetStepsOnPath + 1, transitions, nrExploredChoices);
				} else if (p.getKey().getAction().equals(currentSymbol)) {
					nrOutputsAccu.set((nrOutputsOnPath) * 2 + 1);
					nrStepsAccu.set(nrDetStepsOnPath);
					result = Verdict.WrongOutputDelay;
					return logTest(testCase, result);
				} else {
					nrStepsAccu.set(nrDetStepsOnPath);
					result = Verdict.Fail;
					return logTest(testCase, result);
				}
			} else {
				nrStepsAccu.set(nrDetStepsOnPath);
				result = Verdict.Fail;
				return logTest(testCase, result);
			}

			return result;
		} else {
			// An output that could fire during this wait competes with the observed input.
			boolean nondet = outputsInState.size() > 0;
			if (nondet && stopOnOutputNonDet) {
				nrStepsAccu.set(nrDetStepsOnPath);
				return logTest(testCase, Verdict.OutputNonDetStop);
			}
			// A location with no outgoing edges ignores the input: the run stays put and a null
			// placeholder keeps the transitions list aligned with the steps.
			if (transFromState == null) {
				if (transitions != null) {
					transitions.add(null);
				}
				Verdict result = execute(nrOutputsAccu, nrStepsAccu, currentState, cv, newTotalTime, testCaseIndex + 1, ta, testCase, nrOutputsOnPath,
						nrDetStepsOnPath + 1, transitions, nrExploredChoices);
				if (nondet && (result == Verdict.Pass || result == Verdict.NonDetSome)) {
					nrStepsAccu.set(nrDetStepsOnPath + 1);
					return logTest(testCase, Verdict.NonDetSome);
				}
				nrStepsAccu.set(nrDetStepsOnPath + 1);
				return result;
			}
			List<Edge> foundTrans = new ArrayList<>();
			Edge nextT = null;
			for (Edge t : transFromState) {
				// Uses the valuation after the delay, so input guards are checked at the moment
				// the input arrives.
				if (t.getAction().equals(currentSymbol) && t.getGuard().satisfied(cv)) {
					nextT = t;
					foundTrans.add(t);
				}
			}
			if (foundTrans.size() > 1) {
				if (stopOnInputNonDet) {
					nrStepsAccu.set(nrDetStepsOnPath);
					return logTest(testCase, Verdict.InputNonDetStop);
				} else {
					// We inspect all transitions and test (recursively) the rest of
					// the test case starting with each one. If one of them gives Pass,
					// the verdict is NonDetSome. Otherwise, we fail.
					nrExploredChoices.inc();
					for (Edge t : foundTrans) {
						ClockValuation<T> cvCopy = cv.copy();
						for (Clock clock : t.getResets()) {
							cvCopy.reset(clock);
						}

						Verdict result = execute(nrOutputsAccu, nrStepsAccu, t.getTarget(), cvCopy, newTotalTime, testCaseIndex + 1, ta, testCase, nrOutputsOnPath,
								nrDetStepsOnPath, transitions, nrExploredChoices);
						// As with output branching, a branch that passes only in some of its own
						// choices (NonDetSome) counts too.
						if (result == Verdict.Pass || result == Verdict.NonDetSome) {
							nrStepsAccu.set(nrDetStepsOnPath);
							return logTest(testCase, Verdict.NonDetSome);
						}
						// The counter is shared across the whole run, so deeper branching also
						// uses up this budget.
						if (nrExploredChoices.value > MAX_NR_CHOICES) {
							break;
						}
					}
					nrStepsAccu.set(nrDetStepsOnPath);
					return logTest(testCase, Verdict.Fail);
				}
			} else if (foundTrans.size() == 0) {
				if (transitions != null) {
					transitions.add(null);
				}
				// No enabled edge accepts the input, so it is ignored and the location and
				// valuation carry over to the next step.
				Verdict result = execute(nrOutputsAccu, nrStepsAccu, currentState, cv, newTotalTime, testCaseIndex + 1, ta, testCase, nrOutputsOnPath,
						nrDetStepsOnPath + 1, transitions, nrExploredChoices);
				nrStepsAccu.set(nrDetStepsOnPath + 1);
				if (nondet && (result == Verdict.Pass || result == Verdict.NonDetSome)) {
					return logTest(testCase, Verdict.NonDetSome);
				}
				return result;
			} else {
				if (transitions != null) {
					transitions.add(nextT);
				}
				for (Clock clock : nextT.getResets()) {
					cv.reset(clock);
				}

				Verdict result = execute(nrOutputsAccu, nrStepsAccu, nextT.getTarget(), cv, newTotalTime, testCaseIndex + 1, ta, testCase, nrOutputsOnPath,
						nrDetStepsOnPath + 1, transitions, nrExploredChoices);
				nrStepsAccu.set(nrDetStepsOnPath + 1);
				// A pass reached while an output was also possible is downgraded to NonDetSome.
				if (nondet && (result == Verdict.Pass || result == Verdict.NonDetSome)) {
					return logTest(testCase, Verdict.NonDetSome);
				}
				return result;
			}
		}
	}

	private boolean correctOutput(ClockValuation<T> cv, T currentDelay, Edge output, T delay, Action currentSymbol) {
		// Delays are compared with approxEqual, so small numeric differences in the time type
		// still count as a match.
		return output.getAction().equals(currentSymbol) && cv.getTimeFuncs().approxEqual(delay, currentDelay);
	}

	private Verdict logTest(TestCase<T> testCase, FitnessCalculator.Verdict verdict) {
		if (logTests) {
			// Recursion logs the innermost verdict first; these two verdicts replace that earlier
			// entry for the same test case, which is matched by identity.
			if (verdict == Verdict.WrongOutputDelay || verdict == Verdict.NonDetSome) {
				loggedTests.removeIf(p -> p.getLeft() == testCase);
			}
			// Any other verdict is kept only if the test case has no entry yet, so the first one
			// logged stands.
			if (!loggedTests.stream().anyMatch(p -> p.getLeft() == testCase)) {
				loggedTests.add(new ImmutablePair<>(testCase, verdict));
			}
		}
		return verdict;
	}

	private Optional<T> triggeredByDelay(Edge outputTrans, ClockValuation<T> cv, T largestDelay) {
		ClockGuard guard = outputTrans.getGuard();
		// A present value is the delay that correctOutput compares against the observed one; an
		// empty result means the output is not enabled within the wait.
		Optional<T> smallestDelay = guard.satisfied(cv, largestDelay);
		return smallestDelay;
	}

	public void resetLoggedTest() {
		loggedTests.clear();
	}

	@Override
	public void setLogTests(boolean b) {
		this.logTests = b;
	}

	@Override
	public List<Pair<TestCase<T>, FitnessCalculator.Verdict>> getLoggedTests() {
		return loggedTests;
	}

	public boolean isStopOnInputNonDet() {
		return stopOnInputNonDet;
	}

	@Override
	public void setStopOnInputNonDet(boolean stopOnInputNonDet) {
		this.stopOnInputNonDet = stopOnInputNonDet;
	}

	public boolean isStopOnOutputNonDet() {
		return stopOnOutputNonDet;
	}

	@Override
	public void setStopOnOutputNonDet(boolean stopOnOutputNonDet) {
		this.stopOnOutputNonDet = stopOnOutputNonDet;
	}

}
