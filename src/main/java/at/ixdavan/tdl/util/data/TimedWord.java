/*
 * Holds a sequence of actions, each paired with a time value, in non-decreasing time order. The
 * constructor checks that order with the comparison functions it is given. length() counts the
 * pairs. New steps can be appended with addStep, which stores them in the same pair layout the
 * check reads.
 */
package at.ixdavan.tdl.util.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class TimedWord<T> implements Word {
	
	private List<Pair<Action, T>> timeSteps = new ArrayList<>();
	private TimeTypeFunctions<T> timeFuncs;
	
	public TimedWord(List<Pair<Action, T>> timeSteps, TimeTypeFunctions<T> timeFuncs) {
		// the comparison functions are needed by the ordering check
		this.timeFuncs = timeFuncs;
		if (!sorted(timeSteps)) {
			throw new IllegalArgumentException("Time steps must be non-decreasing.");
		}
		this.timeSteps = timeSteps;
	}

	/**
	 * Walks the list once and compares each time with the one after it using timeFuncs.lessEqual,
	 * so equal neighbours pass. An empty or one-element list is sorted. Times 1, 3, 2 fail at the
	 * 3-to-2 comparison.
	 */
	private boolean sorted(List<Pair<Action, T>> newTimeSteps) {
		Iterator<Pair<Action, T>> iter = newTimeSteps.iterator();
		if (!iter.hasNext()) {
			return true;
		} 
		
		T currentValue = iter.next().getRight();
		while (iter.hasNext()) {
			T nextValue = iter.next().getRight();
			if (!timeFuncs.lessEqual(currentValue, nextValue)) {
				return false;
			}
			currentValue = nextValue;
		}
		
		return true;
	}

	@Override
	public int length() {
		return timeSteps.size();
	}
	
	public ClockedWord<T> toClockedWord() {
		throw new NotImplementedException("Not needed actually");
	}

	/**
	 * Builds a word with no steps over a fresh mutable list, so addStep can append to it.
	 */
	public static <T> TimedWord<T> empty(TimeTypeFunctions<T> timeFuncs) {
		return new TimedWord<>(new ArrayList<Pair<Action, T>>(), timeFuncs);
	}

	public void addStep(T t, Action s) {
		// The pair stores the action on the left and the time on the right, the reverse of the
		// argument order.
		this.timeSteps.add(new ImmutablePair<Action, T>(s, t));
	}

}
