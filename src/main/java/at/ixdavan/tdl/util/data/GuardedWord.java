/*
 * Holds an ordered list of action and guard pairs and checks clocked words against it. satisfied
 * needs equal length and, at each index, the same action plus a guard that accepts that step's
 * valuation. passes applies the same test to the clocked word's prefix of this word's length.
 * prefix and shallowCopy build new lists that share the existing pair objects.
 */
package at.ixdavan.tdl.util.data;

import at.ixdavan.tdl.util.automata.ClockGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Guarded word, consisting of pairs of actions and corresponding guards.
 */
public class GuardedWord implements Word {

    private List<Pair<Action, ClockGuard>> steps = new ArrayList<>();

    @Override
    public int length() {
        return steps.size();
    }

    public void add(Action s, ClockGuard g) {
        steps.add(new ImmutablePair<>(s, g));
    }

    /**
     * The copy gets its own list, so adding to it leaves this word unchanged, but the pairs and
     * guards are shared.
     */
    public GuardedWord shallowCopy() {
        GuardedWord copy = new GuardedWord();
        copy.steps = new ArrayList<>(this.steps);
        return copy;
    }

    public <T> boolean satisfied(ClockedWord<T> cw) {
        if (cw.length() != steps.size()) {
            // lengths of guarded word and clocked word must match
            return false;
        }
        // guard length equals cw length, can thus also iterate over the steps to compare
        // them
        for (int i = 0; i < steps.size(); i++) {
            Pair<Action, ClockGuard> currentGuardedStep = steps.get(i);
            Optional<Pair<Action, ClockValuation<T>>> currentClockStep = cw.get(i);
            // Example: for steps (a, g1), (b, g2) and clocked steps (a, v1), (b, v2), the word is
            // satisfied only if g1 accepts v1 and g2 accepts v2; the first failing step returns
            // false at once.
            boolean stepsat =
                    currentClockStep.filter(cs -> cs.getLeft()
                            .equals(currentGuardedStep.getLeft())
                                                  && currentGuardedStep.getRight()
                                                          .satisfied(cs.getRight()))
                            .isPresent();
            if (!stepsat) {
                return stepsat;
            }
        }
        return true;
    }

    public boolean passes(ClockedWord<?> cw) {

        // cw.prefix reads steps.size() entries, so cw must be at least as long as this word, or
        // ArrayList.get throws IndexOutOfBoundsException.
        ClockedWord<?> prefix = cw.prefix(steps.size());
        return satisfied(prefix);
    }

    public boolean isSimple() {
        // An empty word counts as simple, since allMatch on an empty stream is true.
        return steps.stream().allMatch(p -> p.getRight().isSimple());
    }

    public Object strongestPostCondition() {
        throw new UnsupportedOperationException("TODO implement if necessary");
    }

    public ClockedWord<?> model() {
        throw new NotImplementedException("");
    }

    public Pair<ClockedWord<?>, ClockedWord<?>> criticalPair() {
        throw new NotImplementedException("");
    }

    /**
     * size must be between 0 and length(); the new word shares the same actions and guards.
     */
    public GuardedWord prefix(int size) {
        GuardedWord newGW = new GuardedWord();
        for (int i = 0; i < size; i++) {
            newGW.add(steps.get(i).getLeft(), steps.get(i).getRight());
        }
        return newGW;
    }
}
