/*
 * Simulates the brick sorter as an event-driven timed system whose clocks advance only through
 * delay. Inputs "ok_red" and "ok_black" only schedule Event objects with relative deadlines in the
 * State's event list. delay repeatedly takes the earliest event due within the remaining time,
 * advances all clocks to it, and re-checks its state predicate. If the predicate holds, it emits
 * the output and/or replaces systemState with the updated copy. reset must be called before delay
 * or executeInput, because it creates the State they work on.
 */
package at.ixdavan.tdl.suls.brick_sorter;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The SUL for the brch sorter scenario
 */
public class BrickSorter implements SUT<Double> {

    /**
     * The push task is set to wait when the "black" output fires, and "eject" only fires while it
     * is wait. Eject sets it back to passive.
     */
    public static enum TaskPushState {passive, wait}

    /**
     * 1/3rd by default, i.e. clearing takes 10 instead of 30 seconds
     */
    private final double timeMultiplier;

    /**
     * Creates a brick sorter with a certain time multiplicator,
     * i.e. 1.0/3 means that the sorting takes one third of the time and hence 10 seconds.
     *
     * @param timeMultiplier
     */
    public BrickSorter(double timeMultiplier)
    {
        this.timeMultiplier = timeMultiplier;
        ctime = (int) (25*timeMultiplier);
    }

    public BrickSorter()
    {
        // With the default 1/3, the red and black outputs come 1.0 after their input, removal
        // comes after 10.0 and ctime is 8.
        this(1.0/3);
    }

    /**
     * Absolute time since the last reset; its value is the time stamp of each emitted output.
     */
    private double totalTime = 0;

    /**
     * Holds all mutable simulation state; every state update replaces it with a modified copy
     * instead of mutating it.
     */
    private static class State
    {
        private TaskPushState taskPushState = TaskPushState.passive;
        private double x;
        private double posRed = 0;
        private double posBlack = 0;
        /**
         * Starts at 1 and is set to 2 only by eject; both remove outputs require 2, and a
         * scheduled update returns it to 1 after 3.0*timeMultiplier.
         */
        private int pistonState = 1;
        public boolean outputBlack = false;
        public boolean outputRed = false;
        public boolean startBlack = false;
        public boolean startRed = false;
        /**
         * Pending events; each deadline is relative to the current time and is decremented on
         * every delay.
         */
        private List<Event> events = new ArrayList<>();

        public State()
        {

        }

        public State(TaskPushState taskPushState, double x, double posRed, double posBlack, int pistonState, boolean outputBlack, boolean outputRed, List<Event> events, boolean startBlack, boolean startRed) {
            this.taskPushState = taskPushState;
            this.x = x;
            this.posRed = posRed;
            this.posBlack = posBlack;
            this.pistonState = pistonState;
            this.outputBlack = outputBlack;
            this.outputRed = outputRed;
            this.events = events;
            this.startBlack = startBlack;
            this.startRed = startRed;
        }

        /**
         * The event list is a new list holding the same Event objects, so adding or removing
         * events on the copy leaves the old state's list alone.
         */
        public State copy()
        {
            return new State(taskPushState, x, posRed, posBlack, pistonState, outputBlack, outputRed, new ArrayList<>(events), startBlack, startRed);
        }
    }

    /**
     * Ordered by deadline only, so findFirst picks the event that is due soonest.
     */
    private static class Event implements Comparable<Event>
    {
        protected Double deadline = 0.0;
        protected Predicate<State> stateConstraint = null;

        public Event(Double deadline, Predicate<State> stateConstraint)
        {
            this.deadline = deadline;
            this.stateConstraint = stateConstraint;
        }

        @Override
        public int compareTo(Event o) {
            return deadline.compareTo(o.deadline);
        }
    }

    /**
     * When due and its predicate holds, it emits output and applies update to the state.
     */
    private static class ConditionalOutput extends Event
    {
        private Function<State, State> update = null;
        public ConditionalOutput(Double deadline, Predicate<State> stateConstraint, Action output) {
            super(deadline, stateConstraint);
            this.output = output;
        }

        public ConditionalOutput(Double deadline, Predicate<State> stateConstraint, Action output, Function<State, State> stateUpdate)
        {
            this(deadline, stateConstraint, output);
            this.update = stateUpdate;
        }

        Action output = null;
    }

    /**
     * Like ConditionalOutput but changes the state without emitting anything.
     */
    private static class ConditionalStateUpdate extends Event
    {
        public ConditionalStateUpdate(Double deadline, Predicate<State> stateConstraint, Function<State, State> update) {
            super(deadline, stateConstraint);
            this.update = update;
        }

        Function<State, State> update = null;
    }

    /**
     * 25 scaled by the multiplier and truncated, e.g. 25/3 = 8.33 gives 8 with the default 1/3.
     */
    public final int ctime;
    /**
     * Null until reset builds a fresh State.
     */
    private State systemState = null;


    /**
     * Resets SUT and returns initial output (if there is one)
     *
     * @return output
     */
    @Override
    public List<Action> reset() {
        totalTime = 0;
        systemState = new State();
        return new ArrayList<>();
    }

    /**
     * Delays from current time by time t and returns outputs
     *
     * @param t Time to delay
     * @return List of pairs of times and corresponding outputs.
     */
    @Override
    public List<Pair<Double, Action>> delay(Double t) {
        List<Pair<Double, Action>> outputs = new ArrayList<>();

        while(true) {

            //get next event maximal delay t
            Event event = findFirst(systemState.events, t);
            if (event != null) {
                Double d = event.deadline;

                //perform time delay
                systemState.x += d;
                systemState.posBlack += d;
                systemState.posRed += d;
                totalTime += d;

                //update events w.r.t. to delay
                for(Event ev: systemState.events)
                {
                    // The triggered event itself reaches zero here; the others keep their
                    // remaining distance from the new current time.
                    ev.deadline -= d;
                }

                // Removed before the update runs because updates copy the event list; otherwise
                // the fired event would survive into the new state.
                systemState.events.remove(event);

                //trigger event w.r.t. to current state
                Action actualOutput = null;

                if(event instanceof ConditionalOutput)
                {
                    ConditionalOutput output = (ConditionalOutput) event;
                    //trigger event if statprecondition is still true
                    if (output.stateConstraint.test(systemState)) {
                        actualOutput = output.output;
                        // The update may add follow-up events, e.g. black schedules eject, which
                        // later iterations of this loop can still fire within the same call.
                        systemState = output.update.apply(systemState);
                    }
                } else if(event instanceof ConditionalStateUpdate) {
                    ConditionalStateUpdate update = (ConditionalStateUpdate) event;
                    if(update.stateConstraint.test(systemState))
                    {
                        systemState = update.update.apply(systemState);
                    }
                }
                if(actualOutput != null) {
                    outputs.add(ImmutablePair.of(totalTime, actualOutput));
                }
                // Remaining budget; for example, a delay of 4.0 with an event at 1.0 continues
                // with 3.0.
                t = t - d;
            }
            else
            {

                //if no event reached, assign time delay until t
                // No event is due within t, so clocks and deadlines advance by the whole
                // remainder.
                for(Event ev : systemState.events)
                {
                    ev.deadline -= t;
                }
                systemState.posBlack += t;
                systemState.posRed += t;
                totalTime += t;
                systemState.x += t;
                return outputs;
            }
        }
    }

    /**
     * Returns the earliest pending event if its deadline is at most delay, an event due exactly at
     * the end of the window included; otherwise null. For equal deadlines Stream.min keeps the one
     * listed first.
     */
    private Event findFirst(List<Event> events, Double delay) {
        Optional<Event> minimum = events.stream().min(Event::compareTo);
        if(!minimum.isPresent())
        {
            return null;
        }
        else if(minimum.get().deadline > delay)
        {
            return null;
        }
        else
        {
            return minimum.get();
        }
    }

    private Event removeRed()
    {
        // Scheduled with ok_red and fires 30*timeMultiplier later only if the piston is out and
        // posRed lies between 27 and 30.1 times the multiplier, which is 9 to about 10.03 with the
        // default.
        return new ConditionalOutput(30.0*timeMultiplier, s -> s.pistonState == 2 && s.posRed >= 27.0*timeMultiplier && s.posRed <= 30.1*timeMultiplier, new Action("remove_red", false), s -> {
            State newState = s.copy();
            newState.pistonState = 1;
            return newState;
        });
    }

    private Event removeBlack()
    {
        return new ConditionalOutput(30.0*timeMultiplier, s -> s.pistonState == 2 && s.posBlack >= 27.0*timeMultiplier && s.posBlack <= 30.1*timeMultiplier, new Action("remove_black", false), s -> {
            State newState = s.copy();
            newState.pistonState = 1;
            return newState;
        });
    }

    private Event eject()
    {
        // Scheduled when "black" fires, 1 after ok_black with the default 1/3, so x is 9 at this
        // deadline of 8.
        return new ConditionalOutput((double) ctime, s -> s.taskPushState == TaskPushState.wait && s.x >= ctime, new Action("eject", false), s -> {
            State newState = s.copy();
            newState.pistonState = 2;
            newState.taskPushState = TaskPushState.passive;
            // The piston returns to rest 1.0 after eject with the default multiplier,
            // unconditionally.
            newState.events.add(new ConditionalStateUpdate(3.0*timeMultiplier, newS -> true, newS -> {
                State newNewState = newS.copy();
                newNewState.pistonState = 1;
                return newNewState;
            }));
            return newState;
        });
    }

    /**
     * Executes an input in the SUT and returns all outputs.
     *
     * @param i
     * @return the list of outputs, can be empty if no outputs possible
     */
    @Override
    public List<Action> executeInput(Action i) {
        switch (i.getSymbol())
        {
            case "ok_red":
            {
                // Only the first ok_red after reset schedules events; later ones are ignored
                // because startRed is cleared only by reset.
                if(!systemState.startRed) {
                    systemState.posRed = 0;

                    systemState.events.add(new ConditionalOutput(3.0*timeMultiplier, state -> state.posRed >= 3.0*timeMultiplier && !state.outputRed, new Action("red", false), s -> {
                        State newState = s.copy();
                        newState.outputRed = true;
                        return newState;
                    }));
                    systemState.events.add(removeRed());
                }
                systemState.startRed = true;
                break;
            }
            case "ok_black": {
                if(!systemState.startBlack) {
                    systemState.posBlack = 0;
                    // Only ok_black restarts x, so the eject check x >= ctime measures time since
                    // the black input, not since the red one.
                    systemState.x = 0;
                    // Example with the default: ok_black at 2.99 gives "black" at about 3.99,
                    // which adds eject due about 8 later, at roughly 11.99.
                    systemState.events.add(new ConditionalOutput(3.0*timeMultiplier, state -> state.posBlack >= 3.0*timeMultiplier && !state.outputBlack, new Action("black", false), s -> {
                        State newState = s.copy();
                        newState.outputBlack = true;
                        newState.taskPushState = TaskPushState.wait;
                        newState.events.add(eject());
                        return newState;
                    }));
                    systemState.events.add(removeBlack());
                }
                systemState.startBlack = true;
                break;
            }
        }
        // Inputs never produce immediate outputs; all outputs come from later delay calls.
        return new ArrayList<>();
    }

    /**
     * Returns the alphabet of this SUT
     *
     * @return
     */
    @Override
    public Set<Action> alphabet() {
        // Built anew on each call; only ok_red and ok_black are inputs, so inputs returns just
        // those two.
        Set<Action> alphabet = new HashSet<>();
        alphabet.add(new Action("ok_red", true));
        alphabet.add(new Action("ok_black", true));
        alphabet.add(new Action("eject", false));
        alphabet.add(new Action("red", false));
        alphabet.add(new Action("black", false));
        alphabet.add(new Action("remove_red", false));
        alphabet.add(new Action("remove_black", false));
        return alphabet;
    }

    @Override
    public Double currentTime() {
        return totalTime;
    }

    @Override
    public List<Action> inputs() {
        return alphabet().stream().filter(Action::isInput).collect(Collectors.toList());
    }

    /**
     * Runs the same input sequence twice with a reset in between, so both printed results should
     * match.
     */
    public static void main(String[] args) {
        BrickSorter bs = new BrickSorter();

        List<Pair<Double,Action>> outputs = new ArrayList<>();

        bs.reset();

        outputs.addAll(bs.delay(2.47));

        bs.executeInput(new Action("ok_red", true));

        outputs.addAll(bs.delay(0.52));

        bs.executeInput(new Action("ok_black", true));

        outputs.addAll(bs.delay(0.04999999999999982));

        bs.executeInput(new Action("ok_black", true));

        outputs.addAll(bs.delay(0.10000000000000009));

        bs.executeInput(new Action("ok_red", true));

        outputs.addAll(bs.delay(4.0));

        // About 7.14 in total; red should appear near 3.47 and black near 3.99, while the second
        // ok_black and ok_red are ignored and eject lies past the end.
        System.out.println(bs.totalTime);
        System.out.println(outputs);


        // reset clears time and state, so the second run starts from zero.
        outputs.clear();
        outputs = new ArrayList<>();
        bs.reset();

        outputs.addAll(bs.delay(2.47));

        bs.executeInput(new Action("ok_red", true));

        outputs.addAll(bs.delay(0.52));

        bs.executeInput(new Action("ok_black", true));

        outputs.addAll(bs.delay(0.04999999999999982));

        bs.executeInput(new Action("ok_black", true));

        outputs.addAll(bs.delay(0.10000000000000009));

        bs.executeInput(new Action("ok_red", true));

        outputs.addAll(bs.delay(4.0));

        System.out.println(bs.totalTime);
        System.out.println(outputs);
    }
}
