package at.ixdavan.tdl.util.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Clocked word. Stores (action, clock valuation) pairs.
 *
 * @param <T>
 */
public class ClockedWord<T> implements Word {
    /**
     * Steps are kept in insertion order and the pairs are immutable.
     */
    private List<Pair<Action, ClockValuation<T>>> steps = new ArrayList<>();

    @Override
    public int length() {
        return steps.size();
    }

    public void addStep(Action s, ClockValuation<T> cv) {
        steps.add(new ImmutablePair<>(s, cv));
    }

    /**
     * Returns empty for an index at or past the end. A negative index throws.
     */
    public Optional<Pair<Action, ClockValuation<T>>> get(int i) {
        if (i >= steps.size()) {
            return Optional.empty();
        }
        return Optional.of(steps.get(i));
    }

    /**
     * Shares the step objects with this word. A size larger than length() throws.
     */
    public ClockedWord<T> prefix(int size) {
        ClockedWord<T> newCW = new ClockedWord<>();
        for (int i = 0; i < size; i++) {
            newCW.addStep(steps.get(i).getLeft(), steps.get(i).getRight());
        }
        return newCW;
    }

    /**
     * A word of length 3 yields prefixes of length 1 and 2. Length 0 or 1 yields an empty list.
     */
    public List<ClockedWord<T>> properPrefixes() {
        List<ClockedWord<T>> prefixes = new ArrayList<>(Math.max(0, steps.size() - 1));
        // start from i=1 since we do not want empty prefix (0) and steps.length to
        // describe the whole word (not proper)
        for (int i = 1; i < steps.size(); i++) {
            prefixes.add(prefix(i));
        }
        return prefixes;
    }
}
