package at.ixdavan.tdl.util.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values of the clocks during one run. All clocks advance together on a delay, and a reset
 * sets one clock back to zero.
 */
public class ClockValuation<T> {
    private Map<Clock, T> values = new HashMap<>();
    private TimeTypeFunctions<T> timeFuncs;

    public ClockValuation(Set<Clock> clocks, T initialValue, TimeTypeFunctions<T> timeFuncs) {
        this.timeFuncs = timeFuncs;
        for (Clock c : clocks) {
            values.put(c, initialValue);
        }
    }

    private ClockValuation(Map<Clock, T> values, TimeTypeFunctions<T> timeFuncs) {
        this.values = new HashMap<>(values);
        this.timeFuncs = timeFuncs;
    }

    public void delay(T d) {
        values.replaceAll((c, v) -> timeFuncs.plus(v, d));
    }

    public void reset(Clock c) {
        values.put(c, timeFuncs.zero());
    }

    public T get(Clock c) {
        return values.get(c);
    }

    public ClockValuation<T> copy() {
        return new ClockValuation<>(values, timeFuncs);
    }

    public TimeTypeFunctions<T> getTimeFuncs() {
        return timeFuncs;
    }

    /**
     * True if both hold the same clocks and each value is approximately equal.
     */
    public boolean approxEquals(ClockValuation<T> other) {
        return values.keySet().equals(other.values.keySet()) && values.entrySet()
                .stream()
                .allMatch(e -> timeFuncs.approxEqual(e.getValue(), other.values.get(e.getKey())));
    }
}
