/*
 * Generates test sequences by random walks through a hypothesis timed automaton and replays them
 * on the system under test to find behaviour that disagrees. performRandomWalk yields actions with
 * absolute timestamps, executeOnSUT replays them into the observed timed trace, and compareTraces
 * finds the first step where actions or approximate times differ. findCounterexamples chains these
 * and reports a trace that contains an output, either cut to the mismatch or extended with random
 * steps; generateActiveTests only walks and replays. Every replay starts with a reset of the
 * system, and the generator's random source decides stops, input picks and the input-versus-output
 * preference.
 */
package at.ixdavan.tdl.driver;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.ClockConstraint;
import at.ixdavan.tdl.util.data.ClockValuation;
import at.ixdavan.tdl.util.data.TimeTypeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class RandomTestGenerator<T> {
	private Random randSource;
	/**
	 * Step bound for a walk; a walk may go past it by one step, at most once, when it ends in a
	 * location that still has output edges.
	 */
	private int  maxTestCaseLength;
	
	private SUT<T> sul = null;
	private TimeTypeFunctions<T> timeFuncs;
	
	private DelayChooser<T> delayChooser;
	
	/**
	 * When set, a counterexample is cut to the steps up to and including the first mismatch and
	 * replayed.
	 */
	private boolean relevantTestSequenceOnly = true;
	
	
	// probability of taking a delay from the guard constants instead of a chosen delay
	private double transitionDelayProb = 0.9;
	
	
	/**
	 * transitionDelayProb is the chance, once a walk tries for an output, of using a guard
	 * constant as the delay instead of a chosen one.
	 */
	public RandomTestGenerator(Random randSource, int  maxTestCaseLength, SUT<T> sul, 
			DelayChooser<T> delayChooser,
			TimeTypeFunctions<T> timeFuncs,
			double transitionDelayProb ) {
		this.randSource = randSource;
		this.maxTestCaseLength = maxTestCaseLength;
		this.sul = sul;
		this.delayChooser = delayChooser;
		this.timeFuncs = timeFuncs;
		this.transitionDelayProb = transitionDelayProb;
	}
	
	/**
	 * Returns null when the replay agrees with the walk, or when no trace with an output can be
	 * produced; otherwise a test case holding the observed trace.
	 */
	public TestCase<T> findCounterexamples(int testCaseId, TimedAutomaton hypothesis, double inputProb){
		TestCase<T> testCase  = null;
	
		List<Pair<T, Action>> testCaseSteps = performRandomWalk(hypothesis, inputProb);
		
		List<Pair<T, Action>> timedTrace = executeOnSUT(testCaseSteps);
		
		
		
		int newTCLength = compareTraces(testCaseSteps, timedTrace);
		
		// compareTraces returns the observed trace's size only when no compared step differs, so
		// any smaller index marks a mismatch.
		boolean testRes =  newTCLength == timedTrace.size();
				
		//report counterexample
		if(!testRes) {
		    testCase = new TestCase<>(testCaseId);
		 
			boolean containsOutput = timedTrace.stream()
					.anyMatch(timeStampedSymb -> !timeStampedSymb.getRight().isInput())
					;
			if(containsOutput) {
				
				
				
				
				
				List<Pair<T, Action>> timeTraceTmp = new ArrayList<>(timedTrace);
				if(this.relevantTestSequenceOnly) {
					// Keeping newTCLength + 1 entries includes the mismatching step; replaying the
					// prefix gives a trace the system really produces up to that point.
					timedTrace = timedTrace.subList(0, newTCLength + 1);
					timedTrace = executeOnSUT(timedTrace);
		
					if(!timedTrace.stream()
						.anyMatch(timeStampedSymb -> !timeStampedSymb.getRight().isInput())) {
						// If the shortened replay shows no output, the full observed trace is kept
						// so the reported case still holds an output.
						timedTrace = timeTraceTmp;
					}
				}
				testCase.setTimeStampedSymbols(timedTrace);
			} else {
				// A mismatch with no output at all is replayed and extended with random steps
				// until an output appears; the case is dropped if none does.
				List<Pair<T, Action>> extendedTimedTrace = extendTimedTrace(timedTrace);
				
				
				testCase = new TestCase<>(testCaseId);
				
				
				testCase.setTimeStampedSymbols(extendedTimedTrace);
			    if(!testCase.containsOutput()) {
					testCase = null;
				}
		
			}
			
			

		}		
		return testCase;
	}
	
	/**
	 * Compares positions up to the shorter list's length and returns the first index where actions
	 * differ or timestamps are not approximately equal, else the second list's size. Example:
	 * [(1,a),(2,b)] against [(1,a),(3,b),(3,c)] gives 1; [(1,a)] against [(1,a),(2,o)] gives 2,
	 * which counts as agreement.
	 */
	private int compareTraces(List<Pair<T, Action>> actualTrace, List<Pair<T, Action>> expectedTrace) {
		int size = actualTrace.size() < expectedTrace.size() ? actualTrace.size() : expectedTrace.size();
		for (int i = 0; i < size; i++) {
			if (!actualTrace.get(i).getRight().equals(expectedTrace.get(i).getRight())
					|| !this.timeFuncs.approxEqual(actualTrace.get(i).getLeft(), expectedTrace.get(i).getLeft())) {
				
				return i ;
			}
		}
		return expectedTrace.size();
	}
	
	/**
	 * Each entry's absolute timestamp is turned into a delay from the system's current time;
	 * output entries only advance time, while input entries are executed and stamped at the
	 * post-delay time together with their immediate outputs.
	 */
	private List<Pair<T, Action>> executeOnSUT(List<Pair<T, Action>> testSequence) {
		List<Pair<T, Action>> timedTrace = new ArrayList<>();
		List<Action> resetOutputs = this.sul.reset();
		for(Action r : resetOutputs) {
			timedTrace.add(new ImmutablePair<>(this.sul.currentTime(),r));
		}
		for ( Pair<T,Action> t : testSequence) {
			Action symbol = t.getRight();
			
			// subtract current time here so that things actually depend on the system
			// not on double errors caused by precision loss
			T delay = this.timeFuncs.subtract(t.getLeft(), this.sul.currentTime());
			
			timedTrace.addAll(this.sul.delay(delay));
			
			if(symbol.isInput()) {
				List<Action> outputsToInputs = this.sul.executeInput(symbol);
			
				T time = this.sul.currentTime();	
				timedTrace.add(new ImmutablePair<>(time, symbol));
				
				outputsToInputs.forEach(o -> 
					timedTrace.add(new ImmutablePair<>(time,o)));
				}
		}	
		
		return timedTrace;
	}
	
	/**
	 * Replays the sequence like executeOnSUT, then appends rounds of a chosen delay plus a random
	 * input.
	 */
	public List<Pair<T, Action>> extendTimedTrace(List<Pair<T, Action>> testSequence) {
		List<Pair<T, Action>> timeTrace = new ArrayList<>();
		List<Action> resetOutputs = this.sul.reset();
		for(Action r : resetOutputs) {
			timeTrace.add(new ImmutablePair<>(this.sul.currentTime(),r));
		}
		for ( Pair<T,Action> t : testSequence) {
			Action symbol = t.getRight();
			
			// subtract current time here so that things actually depend on the system
			// not on double errors caused by precision loss
			T delay = this.timeFuncs.subtract(t.getLeft(), this.sul.currentTime());
			
			timeTrace.addAll(this.sul.delay(delay));
			
			if(symbol.isInput()) {
				List<Action> outputsToInputs = this.sul.executeInput(symbol);
			
				T time = this.sul.currentTime();	
				timeTrace.add(new ImmutablePair<>(time, symbol));
				
				outputsToInputs.forEach(o -> 
					timeTrace.add(new ImmutablePair<>(time,o)));
				}
		}	
		boolean outputAdded = false;
		do {
			T delay = this.delayChooser.choose();
			List<Pair<T, Action>> outputs = this.sul.delay(delay);
			
			outputs.forEach(stampOutput -> 
				timeTrace.add(stampOutput));
			
			
			
			T time = this.sul.currentTime();
			Action input = selectRandomInput();
			
			List<Action> outputsToInput = this.sul.executeInput(input);
			
			timeTrace.add(new ImmutablePair<>(time, input));
			outputsToInput.forEach(o -> 
				timeTrace.add(new ImmutablePair<>(time,o)));
			
			// The loop ends after the first round that yields an output, or earlier when stop
			// fires, so at least one round is always added.
			outputAdded = outputs.size() > 0 || outputsToInput.size() > 0;
		} while(!stop() && !outputAdded);
		return timeTrace;
	
	}
	
	private boolean stop() {
		double rand = this.randSource.nextDouble();
		// Fixed stop chance 0.33, giving about three rounds on average in the loops it governs.
		return rand <= 0.33;
	}
	
	/**
	 * Each iteration first takes every output edge enabled at the current valuation at zero delay,
	 * resetting clocks and restarting the scan in each new location. Then, with probability 1 -
	 * preferInputProb, it tries a delayed output edge or else an enabled input edge. If neither is
	 * taken, it looks for a delay after which no output is enabled and appends an input with no
	 * enabled edge there.
	 */
	public List<Pair<T, Action>> performRandomWalk( TimedAutomaton hypothesis,
			double preferInputProb) {
		
		List<Pair<T, Action>> testSequence = new ArrayList<>();
		Location currentLocation = hypothesis.getInitial();
		T currentTime = this.timeFuncs.zero();
		
		ClockValuation<T> cv = new ClockValuation<>(hypothesis.getClocksSet(), this.timeFuncs.zero(), this.timeFuncs);
		int testCaseLength = this.maxTestCaseLength;
		
		while(testSequence.size() < testCaseLength) {
			List<Edge> inputTransitions = hypothesis.getInputEdge(currentLocation);
			List<Edge> outputTransitions = hypothesis.getOutputEdge(currentLocation);
			Edge transition = null;
			T delay = this.delayChooser.choose();
			
			// check if currentLocation has outputs that are always enabled
			boolean infiniteOutputs = false;
			
			List<Location> urgentLocations = new ArrayList<>();
			int transitions = outputTransitions.size();
			int i = 0;
			while(i < transitions) {
				Edge t = outputTransitions.get(i);
				if(!t.getGuard().satisfied(cv)) {
					i++;
					continue;
				} else {
					urgentLocations.add(currentLocation);
					
					Location location = currentLocation;
					
					List<Location> duplicateLocations = urgentLocations.stream()
							.filter(s -> s.equals(location))
							.collect(Collectors.toList());
					
					// if we went through a location three timer chose input imediately instead of creating long execution path
					if(duplicateLocations.size() == 3) {
						infiniteOutputs = true;
						break;
					}
				
					// no clock invariant, always enabled (infinite burst)
					testSequence.add(new ImmutablePair<>(currentTime, t.getAction()));
					
					for(Clock clock : t.getResets()) {
						cv.reset(clock);
					}
					currentLocation = t.getTarget();
				
					// restart the scan on the outputs of the new location
					outputTransitions = hypothesis.getOutputEdge(currentLocation);
					transitions = outputTransitions.size();
					i = 0;
					inputTransitions = hypothesis.getInputEdge(currentLocation);
				}
			}
			
			
			Double rand = this.randSource.nextDouble();
			
			ClockValuation<T> cvCopy = cv.copy();
			
			// hit according to input/output ratio
			if(transition == null && rand > preferInputProb) {
				rand = this.randSource.nextDouble();
				if(rand <= this.transitionDelayProb) {
					// Guard constants of all edges leaving the location serve as candidate delays,
					// giving a good chance to land on a guard boundary.
					List<T> relDelays = getTransitionDelay(outputTransitions);
					
					relDelays.addAll(getTransitionDelay(inputTransitions));
					
					if(relDelays.size() > 0) {
						delay = relDelays.get(this.randSource.nextInt(relDelays.size()));
					}
				}
				
				// Non-positive delays are redrawn from the delay chooser until positive, so time
				// always advances here.
				while(this.timeFuncs.lessEqual(delay,this.timeFuncs.zero())) {
					delay = this.delayChooser.choose();
				}
				cv.delay(delay);
				for(Edge t : outputTransitions) {
					if(!t.getGuard().satisfied(cv)) {
						continue;
					}
					// attention here to use fresh clock valuation (otherwise transition executed at wrong time)
					Optional<T> minimumDelay = t.getGuard().satisfied(cvCopy, delay);
					
					if(!minimumDelay.isPresent()) {
						continue; 
					}
					
					delay = minimumDelay.get();
					cv = cvCopy.copy();
					cv.delay(delay);
					transition = t;
					break;
				}
				//if there are no valid output transitions, choose valid input transition
				if(transition == null) {
					// check if there is a valid edge
					List<Edge> possibleTrans = new ArrayList<>();
					for(Edge t : inputTransitions) {
						if(t.getGuard().satisfied(cv)) {
							possibleTrans.add(t);
						}
					}
					
					if(possibleTrans.size() > 0) {
						transition = possibleTrans.get(this.randSource.nextInt(possibleTrans.size()));
					} else {
						// No edge fits after the delay, so the valuation is restored to its
						// pre-delay state for the fallback below.
						cv = cvCopy.copy();
					}
				}
			}
			// if we were not able to pick an output transition according to preferInputProb (or transition delay)
			if(transition == null) {
				rand = this.randSource.nextDouble();
				
				if(!infiniteOutputs) {
					do {
						boolean outputSatisfied = false;
						// Each attempt delays the valuation; if any output edge is enabled
						// afterwards, the attempt is discarded, the valuation restored and a new
						// delay drawn.
						cv.delay(delay);
						for(Edge t : outputTransitions) {
							if(t.getGuard().satisfied(cv)) {
								outputSatisfied = true; 
								break;
							}
						} 
						if(!outputSatisfied) {
							List<Action> inputs = this.sul.inputs();
							
							for(Edge t: inputTransitions) {
								if(t.getGuard().satisfied(cv)) {
									// Inputs whose edges are enabled are removed, so the chosen
									// input is one without an enabled edge; the location stays and
									// the delayed valuation is kept.
									inputs.remove(t.getAction());
								}
							}
							if(inputs.size() > 0) {
								Action input = inputs.get(this.randSource.nextInt(inputs.size()));
								
								
								currentTime = this.timeFuncs.plus(currentTime, delay);
								testSequence.add(new ImmutablePair<>(currentTime, input));
								break;
								
								
							}
						}
						cv = cvCopy.copy();
						delay = this.delayChooser.choose();
					} while(!stop());
				}
			} else {
				for(Clock clock : transition.getResets()) {
					cv.reset(clock);
				}
				currentTime = this.timeFuncs.plus(currentTime, delay);
				testSequence.add(new ImmutablePair<>(currentTime, transition.getAction()));
				currentLocation = transition.getTarget();	
				// This allows one extra step only while the bound has not yet been raised, so an
				// output pending at the target can still be taken.
				if(testSequence.size() == testCaseLength && testCaseLength <= this.maxTestCaseLength) {
					if(hypothesis.getOutputEdge(currentLocation).isEmpty()) {
						
					} else {
						testCaseLength++;
					}
				}
			}
			// The walk ends at once after a random delay and input, without further steps.
			if(infiniteOutputs) {
				delay = this.delayChooser.choose();
				Action input = this.sul.inputs().get(this.randSource.nextInt(this.sul.inputs().size()));
				
				
				currentTime = this.timeFuncs.plus(currentTime, delay);
				testSequence.add(new ImmutablePair<>(currentTime, input));
				 return testSequence;
				}
		}
		return testSequence;
	}

	
	/**
	 * Collects each guard constraint's constant, converted to the time type, keeping duplicates:
	 * constants 5, 5 and 10 give [5, 5, 10], so 5 is drawn with probability 2/3.
	 */
	public List<T> getTransitionDelay(List<Edge> transitions) {
		List<T> delays = new ArrayList<>();

		for (Edge t : transitions) {
			for (ClockConstraint cc : t.getGuard().getConstraints()) {
				delays.add(this.timeFuncs.castInt(cc.getK()));
			}
		}
		return delays;
	}

	
	private Action selectRandomInput() {
		return this.sul.inputs().get(this.randSource.nextInt(this.sul.inputs().size()));
	}

	

	/**
	 * Returns an empty list for a null hypothesis; cases get ids 0 to size - 1 and hold the
	 * observed traces without any comparison.
	 */
	public List<TestCase<T>> generateActiveTests(TimedAutomaton hypothesis,
			double preferInputProb, int size) {
		List<TestCase<T>> testCases = new ArrayList<>();
		if (hypothesis != null) {
			for (int i = 0; i < size; i++) {
				List<Pair<T, Action>> testSequence = performRandomWalk(hypothesis, preferInputProb);
				List<Pair<T, Action>> timedTrace = executeOnSUT(testSequence);
				TestCase<T> testCase = new TestCase<>(i);
				testCase.setTimeStampedSymbols(timedTrace);
				testCases.add(testCase);
			}
		}
		return testCases;
	}
}
