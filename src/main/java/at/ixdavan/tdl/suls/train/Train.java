/*
 * Simulates a train at a crossing as a timed system under test. The inputs start, stop and go move
 * it between states. delay advances time and emits appr, enter and leave, each stamped with the
 * instant its threshold on x is crossed. delay and executeInput share x, state and totalTime.
 */
package at.ixdavan.tdl.suls.train;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class Train implements SUT<Double> {
	public enum State

	{
		Idle, Safe, Appr, Stop, Start, Cross, StartCross
	};

	private double totalTime = 0.;
	/**
	 * Time since the last start or go; rebased to the time since enter when a delay leaves the
	 * train in Cross.
	 */
	private double x;

	private State state = State.Idle;

	@Override
	public List<Action> reset() {
		totalTime = 0.;
		x = 0.;
		state = State.Idle;
		return Collections.emptyList();
	}

	@Override
	public List<Pair<Double, Action>> delay(Double t) {
		List<Pair<Double, Action>> outputs = new ArrayList<>();

		boolean setX = false;

		if (state == State.Safe && x + t >= 5.) {
			double diff = 5. - x;
			totalTime += diff;
			outputs.add(new ImmutablePair<>(totalTime, new Action("appr", false)));
			totalTime -= diff;
			state = State.Appr;
		}
		// x is unchanged since the call began, so one long delay can emit appr, enter and leave
		// together.
		if (state == State.Appr && x + t >= 15.) {
			// enter
			double diff = 15. - x;
			totalTime += diff;
			outputs.add(new ImmutablePair<>(totalTime, new Action("enter", false)));
			totalTime -= diff;

			if (x + t >= 18.) {
				// leave
				diff = 18. - x;
				totalTime += diff;
				outputs.add(new ImmutablePair<>(totalTime, new Action("leave", false)));
				totalTime -= diff;

				state = State.Idle;
			} else {
				state = State.Cross;
				// Rebases x so that Cross checks leave at 3. Example: x=10, t=7 gives x=2.
				x = x + t - 15.;
				setX = true;
			}
		} else if (state == State.Cross && x + t >= 3.) {
			// leave
			double diff = 3. - x;
			totalTime += diff;
			outputs.add(new ImmutablePair<>(totalTime, new Action("leave", false)));
			totalTime -= diff;

			state = State.Idle;
		}

		// go resets x to 0, so enter comes 7 after go and leave comes at 10.
		if (state == State.Start && x + t >= 7.0) {
			// enter
			double diff = 7. - x;
			totalTime += diff;
			outputs.add(new ImmutablePair<>(totalTime, new Action("enter", false)));
			totalTime -= diff;

			if (x + t >= 10.) {
				// leave
				diff = 10. - x;
				totalTime += diff;
				outputs.add(new ImmutablePair<>(totalTime, new Action("leave", false)));
				totalTime -= diff;

				state = State.Idle;
			} else // go to next state
			{
				state = State.StartCross;
			}
		}

		if (state == State.StartCross && x + t >= 10.) {
			// leave
			double diff = 10. - x;
			totalTime += diff;
			outputs.add(new ImmutablePair<>(totalTime, new Action("leave", false)));
			totalTime -= diff;

			state = State.Idle;

		}

		// Skipped when the Cross branch has already rebased x.
		if (!setX) {
			x = x + t;
		}

		totalTime += t;

		outputs.sort((e1, e2) -> e1.getLeft().compareTo(e2.getLeft()));

		return outputs;
	}

	@Override
	public List<Action> executeInput(Action input) {

		switch (input.getSymbol()) {
		case "start":
			// get from idle state to safe state
			if (state == State.Idle) {
				x = 0.;
				state = State.Safe;
			}
			break;
		case "stop":
			// stop has effect only in Appr while x is at most 15.
			if (state == State.Appr && x <= 15.) {
				state = State.Stop;
			}
			break;
		case "go":
			if (state == State.Stop) {
				x = 0.;
				state = State.Start;
			}
			break;
		}
		return Collections.emptyList();
	}

	@Override
	public Set<Action> alphabet() {
		Set<Action> alphabet = new HashSet<>();
		alphabet.add(new Action("start", true));
		alphabet.add(new Action("appr", false));
		alphabet.add(new Action("stop", true));
		alphabet.add(new Action("go", true));
		alphabet.add(new Action("leave", false));
		alphabet.add(new Action("enter", false));
		return alphabet;
	}

	@Override
	public Double currentTime() {
		return totalTime;
	}

	@Override
	public List<Action> inputs() {
		// Keeps the alphabet entries flagged as inputs: start, stop and go.
		return alphabet().stream().filter(Action::isInput).collect(Collectors.toList());
	}

}
