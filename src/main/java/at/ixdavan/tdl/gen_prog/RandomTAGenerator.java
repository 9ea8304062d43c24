/*
 * Builds random timed automata over a pool of locations s0, s1, … and clocks c0, c1, … created
 * once in the constructor, using a caller-supplied alphabet and one Random. generateSingleTA picks
 * a subset of the locations, then adds random transitions until a random stop and connectivity
 * both hold. Each transition draws an action, a guard from randomGuard and resets from
 * selectClocks. Every choice consumes draws from randSource, so the call order fixes the result
 * for a given seed.
 */
package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.ClockConstraint.Relation;
import at.ixdavan.tdl.util.data.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * This class can be used to generate (syntactically) random timed automata from given specifications.
 */
public class RandomTAGenerator {
	
	private int nrOfStates = -1;
	private int largestConstant = -1;
	private int nrClock = -1;
	private Set<Location> states;
	private Set<Clock> clocks;
	private Random randSource;
	private List<Action> alphabet;
	
	/**
	 * Chance that a loop ends on each draw: 0.2 for adding transitions, 0.6 for resets and 0.5 for
	 * guard clocks; upperLowerBoundProb is the chance that a constraint gets both bounds.
	 */
	private double stopProbTrans = 0.2;
	private double resetStopProb = .6;
	private double guardClockStopProb = 0.5;
	private double upperLowerBoundProb = 0.2;
	private boolean onlyNonStrict = false;

	/**
	 * @param nrOfStates number of location
	 * @param largestConstant the largest constants used in the clock guards
	 * @param nrClock number of clocks
	 * @param alphabet actions used on the transitions
	 * @param randSource source of randomness
	 */
	public RandomTAGenerator(int nrOfStates, int largestConstant, int nrClock, Set<Action> alphabet, Random randSource) {
		this.nrOfStates = nrOfStates;
		this.largestConstant = largestConstant;
		this.nrClock = nrClock;
		// Copied into a list, so later changes to the caller's set don't reach the generator.
		this.alphabet = new ArrayList<>(alphabet);
		this.randSource = randSource;
		
		init();
	}

	private void init() {
		states = new HashSet<>();
		clocks = new HashSet<>();
		
		for (int i = 0; i < nrOfStates; i++){
			states.add(new Location("s"+i));
		}
		
		for (int i=0; i < nrClock; i++) {
			clocks.add(new Clock("c"+i));
		}
	}

	/**
	 * @param number number of automata to generate
	 * @return list of randomly generated timed automata
	 */
	public List<TimedAutomaton> generateTA(int number) {
		return CollectionUtil.createNTimes(number, this::generateSingleTA);
	}
	
	public TimedAutomaton generateSingleTA() {
		// nextInt(size-1)+2 gives a count from 2 to size, e.g. always 2 for size 2 and 2..5 for
		// size 5; with fewer than 2 states nextInt throws IllegalArgumentException. Every
		// automaton gets all clocks.
		Set<Location> taStates = CollectionUtil.anySubset(randSource.nextInt(states.size()-1)+2, states);
		Location taInitial = CollectionUtil.any(taStates);
		Set<Clock> taClocks = clocks;
		TimedAutomaton ta = new TimedAutomaton(new ArrayList<>(taStates), taInitial, alphabet, new ArrayList<>(taClocks));
		
		addTransitions(ta);
	
		return ta;
	}

	private void addTransitions(TimedAutomaton ta) {
		// Runs at least once and continues while the 0.2 stop draw fails or the automaton is not
		// connected, so a stop draw ends the loop only once the automaton is connected.
		do {
			addTransition(ta);
		} while (!stop(stopProbTrans) || !ta.connected());
	}

	public Edge addTransition(TimedAutomaton ta, Optional<Location> sourceChoice, Optional<Location> targetChoice) {
		Location source = sourceChoice.orElseGet(() -> CollectionUtil.anyRandom(ta.getStates(), randSource));
		Location target = targetChoice.orElseGet(() -> CollectionUtil.anyRandom(ta.getStates(), randSource));
		
		Action symbol = randomSymbol();
		ClockGuard guard = randomGuard(ta, !symbol.isInput());
		Set<Clock> resets = randomResets(ta);
		
		return ta.addTransition(source, target, guard, resets, symbol);
	}
	
	public Edge addTransition(TimedAutomaton ta) {
		Location source = null;
		
		Optional<Location> stateWithFaults = ta.withFaults(randSource);
		
		// The coin is drawn before the presence check, so a draw is used even when no faulty state
		// exists; when one does, it becomes the source half the time.
		if(!randSource.nextBoolean() && stateWithFaults.isPresent()){
			source = stateWithFaults.get();
		} else {
			source = CollectionUtil.anyRandom(ta.getStates(), randSource);
		}
		
		Location target = CollectionUtil.anyRandom(ta.getStates(), randSource);
		Action symbol = randomSymbol();
		// Any non-input action counts as an output, and outputs get only non-strict lower bounds
		// in addRandomConstraint.
		ClockGuard guard = randomGuard(ta, !symbol.isInput());
		Set<Clock> resets = randomResets(ta);
		
		return ta.addTransition(source, target, guard, resets, symbol);
	}

	public ClockGuard randomGuard(TimedAutomaton ta, boolean isOutput) {
		Set<Clock> chosenClock = selectClocks(ta, this.guardClockStopProb);
		
		ClockGuard guard = new ClockGuard();
		for(Clock c : chosenClock){
			addRandomConstraint(guard, c, isOutput);
		}
		return guard;
	}

	public void addRandomConstraint(ClockGuard guard, Clock c, boolean isOutput) {
		// With probability 0.2 both bounds are set from two draws in 1..largestConstant that are
		// then ordered, e.g. 12 and 4 give a lower bound of 4 and an upper bound of 12; the draws
		// can be equal.
		if(randSource.nextDouble() <= upperLowerBoundProb){// lower and upper bound
			boolean lowerStrict = randSource.nextBoolean();
			boolean upperStrict = randSource.nextBoolean();
			
			int bound1 = randSource.nextInt(largestConstant)+1;
			int bound2 = randSource.nextInt(largestConstant)+1;
			int lower = Math.min(bound1, bound2);
			int upper = Math.max(bound1, bound2);
				
			Relation upperRel = (upperStrict && !isOnlyNonStrict()) ? Relation.lt : Relation.leq;
			Relation lowerRel = isOutput ? Relation.geq : (lowerStrict && !isOnlyNonStrict()) ? Relation.gt : Relation.geq;
			
			guard.add(c, lower, lowerRel);
			guard.add(c, upper, upperRel);
		} else {
			// Otherwise a fair coin chooses between a single upper and a single lower bound, with
			// k in 1..largestConstant; the strictness coin is drawn first either way.
			boolean strict = randSource.nextBoolean();
			Relation relation = null;
			if (randSource.nextBoolean()){
				relation = (strict && !isOnlyNonStrict()) ? Relation.lt : Relation.leq;
			}else {
				relation = isOutput ? Relation.geq : (strict && !isOnlyNonStrict()) ? Relation.gt : Relation.geq;
			}
			int k = randSource.nextInt(largestConstant)+1;
			
			guard.add(c, k, relation);
		}
	}

	private Set<Clock> randomResets(TimedAutomaton ta) {
		return selectClocks(ta, resetStopProb);
	}

	private Set<Clock> selectClocks(TimedAutomaton ta, double stopProb) {
		Set<Clock> result = new HashSet<>();
		// Each round may stop before a clock is picked, so the set is empty with probability
		// stopProb (0.5 for guards, 0.6 for resets), and picking the same clock again adds
		// nothing.
		while(!stop(stopProb)){
			Clock pickedClocked = CollectionUtil.anyRandom(ta.getClocks(), randSource);
			if(!result.contains(pickedClocked)){
				result.add(pickedClocked);
			}
		}	
		return result;
	}

	private Action randomSymbol() {
		return CollectionUtil.anyRandom(alphabet, randSource);
	}

	private boolean stop(double stopProb) {
		return randSource.nextDouble() <= stopProb;
	}

	public boolean isOnlyNonStrict() {
		return onlyNonStrict;
	}

	public void setOnlyNonStrict(boolean onlyNonStrict) {
		this.onlyNonStrict = onlyNonStrict;
	}
	
	
}
