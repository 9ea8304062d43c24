package at.ixdavan.tdl.suls;

import at.ixdavan.tdl.util.data.Action;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Interface for systems under learning/test (SUT)
 * @param <T>
 */
public interface SUT<T> {

    /**
     * Resets SUT and returns initial output (if there is one)
     * @return output
     */
    public List<Action> reset();

    /**
     * Delays from current time by time t and returns outputs
     *
     * @param t Time to delay
     * @return List of pairs of times and corresponding outputs.
     */
    public List<Pair<T, Action>> delay(T t);

    /**
     * Executes an input in the SUT and returns all enabled outputs w.r.t. to maximum progress.
     *
     * @param i
     * @return the list of outputs, can be empty if no immediate output possible
     */
    public List<Action> executeInput(Action i);

    /**
     * Returns the alphabet of this SUT
     *
     * @return
     */
    public Set<Action> alphabet();

    /**
     * Returns current time. Time starts with 0 in first sample.
     *
     * @return the current time
     */
    public T currentTime();

    /**
     * Returns list of all possible inputs of the alphabet
     *
     * @return
     */
    public List<Action> inputs();
}
