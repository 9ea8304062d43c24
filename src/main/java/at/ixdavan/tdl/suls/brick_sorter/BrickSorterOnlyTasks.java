package at.ixdavan.tdl.suls.brick_sorter;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Reduced brick sorter with only the eject task. "red" and "black" are inputs here.
 */
public class BrickSorterOnlyTasks implements SUT<Double> {

    public static final int ctime = 75;

    public static enum TaskPushState {passive, wait}

    private double totalTime = 0;

    private TaskPushState taskPushState = TaskPushState.passive;
    private double x;
    private boolean active = false;

    /**
     * Resets SUT and returns initial output (if there is one)
     *
     * @return output
     */
    @Override
    public List<Action> reset() {
        taskPushState = TaskPushState.passive;
        x = 0;
        totalTime = 0;
        active = false;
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

        // Inclusive, so a delay that brings x exactly to ctime emits eject. At most one eject per
        // call, and only while waiting.
        if (taskPushState == TaskPushState.wait && x + t >= ctime) {
            // The output is stamped when x reaches ctime. For example, x = 70 and t = 10 gives
            // totalTime + 5. totalTime is restored so the full t is added below.
            double diff = ctime - x;
            totalTime += diff;
            outputs.add(new ImmutablePair<>(totalTime, new Action("eject", false)));
            totalTime -= diff;
            taskPushState = TaskPushState.passive;
            active = false;
        }

        x += t;
        totalTime += t;
        outputs.sort((e1, e2) -> e1.getLeft().compareTo(e2.getLeft()));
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

        switch (i.getSymbol()) {

            // "red" is accepted but changes nothing.
            case "red": {
                break;
            }
            case "black": {
                // Each "black" restarts the 75-unit countdown, even one already running.
                taskPushState = TaskPushState.wait;
                active = true;
                x = 0;
                break;
            }
        }

        return new ArrayList<>();
    }

    /**
     * Returns the alphabet of this SUT
     *
     * @return
     */
    @Override
    public Set<Action> alphabet() {
        Set<Action> alphabet = new HashSet<>();
        alphabet.add(new Action("red", true));
        alphabet.add(new Action("black", true));
        alphabet.add(new Action("eject", false));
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
}
