package at.ixdavan.tdl.suls;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.ClockValuation;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Interface for timed automata as SUT
 */
public class TimedAutomatonSUL implements SUT<Double> {

    private TimedAutomaton ta = null;
    private Location currentLocation = null;
    /**
     * Clock values of the current run. They stay null until reset, so reset must be called before
     * delay or executeInput.
     */
    private ClockValuation<Double> cv = null;
    private static final DoubleTimeFunctions df = new DoubleTimeFunctions();
    private double currentTime = 0;

    public TimedAutomatonSUL(TimedAutomaton ta) {
        this.ta = ta;
    }

    /**
     * Resets SUT and returns initial output (if there is one)
     *
     * @return output
     */
    @Override
    public List<Action> reset() {
        currentTime = 0;
        currentLocation = ta.getInitial();
        cv = new ClockValuation<>(ta.getClocksSet(), 0.0, df);
        // Outputs enabled at time 0 fire at once, so reset may leave the system past the initial
        // location.
        return performEnabledOutputs();
    }

    /**
     * Fires enabled output edges one after another without letting time pass, until none is
     * enabled. This ends only if outputs cannot keep enabling each other at the same clock values.
     */
    private List<Action> performEnabledOutputs() {

        List<Action> outputList = new ArrayList<>();

        while (true) {
            Optional<Edge> currentOutput = enabledOutput();
            if (currentOutput.isPresent()) {
                outputList.add(currentOutput.get().getAction());
                performTransition(currentOutput.get());
            } else {
                break;
            }
        }
        return outputList;
    }

    private void performTransition(Edge transition) {
        // Only the clocks named by the edge are set to zero. Later guards are checked against
        // these values.
        transition.getResets().forEach(cv::reset);
        currentLocation = transition.getTarget();
    }

    private Optional<Edge> enabledOutput() {
        List<Edge> transitions = ta.getTransitions(currentLocation); //get all outgoing transitions
        if (transitions == null) { //if there are none then return
            return Optional.empty();
        }
        //get all outgoing output transitions and filter only the ones with satisfied guards, choose any of them
        return transitions.stream().filter(t -> !t.getAction().isInput() && t.getGuard().satisfied(cv)).findAny();
    }

    /**
     * Delays from current time by time t and returns outputs
     *
     * @param d Time to delay
     * @return List of pairs of times and corresponding outputs.
     */
    @Override
    public List<Pair<Double, Action>> delay(Double d) {

        List<Edge> currentTrans = ta.getTransitions(currentLocation); //get all transitions
        // Negative delays within the epsilon tolerance are accepted. The check runs before any
        // state change.
        if (d < -df.epsilon()) {
            throw new RuntimeException("Negative delays not possible: " + d);
        }
        List<Pair<Double, Action>> outputs = new ArrayList<>();
        if (currentTrans != null) {
            //find first output transition
            Optional<Pair<Edge, Double>> firstOutputTrans = currentTrans.stream()
                    .filter(t -> !t.getAction().isInput()) //only output transitions
                    .map(t -> Pair.of(t, t.getGuard().satisfied(cv, d))) //map to shortest delay until guard is satisfiable (if existent)
                    .filter(tAndShortestDelayOpt -> tAndShortestDelayOpt.getRight().isPresent()) //consider only transitions that can be realized in the allowd time window d
                    .map(p -> Pair.of(p.getLeft(), p.getRight().get()))
                    .min((p1, p2) -> p1.getRight().compareTo(p2.getRight())); //find the first

            if (firstOutputTrans.isPresent()) {
                //sufficient to delay just until first output can occur and perform that, then recursively perform delay with remaining time
                //if there is an output, then consider the earliest one
                Edge trans = firstOutputTrans.get().getLeft();
                // Delay relative to now, not absolute. For example, d = 5 with an output possible
                // after 2 gives an output stamped currentTime + 2 and a recursive call with 3.
                Double shortestDelay = firstOutputTrans.get().getRight();
                cv.delay(shortestDelay);
                this.currentTime += shortestDelay;
                performTransition(trans);
                outputs.add(Pair.of(currentTime, trans.getAction()));
                // The remainder may be 0, which still fires outputs enabled right after this
                // transition. Recursion depth grows with the number of outputs in the window.
                outputs.addAll(delay(d - shortestDelay));
                return outputs;
            }
        }
        //if there is no output delay until the end and return no outputs
        cv.delay(d);
        currentTime += d;
        return outputs;
    }

    /**
     * Executes an input in the SUT and returns all outputs.
     *
     * @param i
     * @return the list of outputs, can be empty if no outputs possible
     */
    @Override
    public List<Action> executeInput(Action i) {

        List<Edge> trans = ta.getTransitions(currentLocation);
        if (trans != null) {
            //filter first transition matching the action and with satisfied guard
            Optional<Edge> satisfiedTrans = trans.stream().filter(t -> t.getAction().equals(i) && t.getGuard().satisfied(cv)).findAny();
            // An input with no enabled edge is ignored: location, clocks and time stay unchanged.
            if (satisfiedTrans.isPresent()) {
                performTransition(satisfiedTrans.get());
                return performEnabledOutputs();
            } else { //no transition possible, return empty list
                return new ArrayList<>();
            }
        } else { //no transitions enabled, return empty list
            return new ArrayList<>();
        }
    }

    /**
     * Returns the alphabet of this SUT
     *
     * @return
     */
    @Override
    public Set<Action> alphabet() {
        // A fresh copy, so callers may modify the returned set.
        return new HashSet<>(ta.getAlphabet());
    }

    /**
     * Returns current time. Time starts with 0 in first sample.
     *
     * @return the current time
     */
    @Override
    public Double currentTime() {
        return currentTime;
    }

    /**
     * Returns list of all possible inputs of the alphabet
     *
     * @return
     */
    @Override
    public List<Action> inputs() {
        return ta.getAlphabet().stream().filter(Action::isInput).collect(Collectors.toList());
    }

    public List<Action> enabledInputs() {

        List<Edge> trans = ta.getTransitions(currentLocation);
        if (trans == null) {
            return new ArrayList<>();
        } else {
            // One entry per edge, so the same action may appear more than once.
            return trans.stream().filter(t -> t.getAction().isInput() && t.getGuard().satisfied(cv)).map(Edge::getAction).collect(Collectors.toList());
        }
    }

}
