/*
 * Supplies exact int arithmetic and comparisons for a discrete time domain. epsilon is one step,
 * approxEqual is plain equality, and round returns its input unchanged.
 */
package at.ixdavan.tdl.util.data;

import java.util.Objects;

public class IntegerTimeFunctions implements TimeTypeFunctions<Integer> {

    @Override
    public Integer zero() {
        return 0;
    }

    @Override
    public Integer plus(Integer t1, Integer t2) {
        // Plain int addition after unboxing, so a sum past Integer.MAX_VALUE wraps to a negative
        // value.
        return t1 + t2;
    }

    @Override
    public boolean lessEqual(Integer t1, Integer t2) {
        return t1 <= t2;
    }

    @Override
    public Integer subtract(Integer t1, Integer t2) {
        return t1 - t2;
    }

    @Override
    public boolean check(Integer value, ClockConstraint.Relation relation, int k) {
        // Any relation outside the four handled cases returns false.
        switch (relation) {
        case geq:
            return value >= k;
        case gt:
            return value > k;
        case leq:
            return value <= k;
        case lt:
            return value < k;
        default:
            return false;
        }
    }

    @Override
    public boolean greatherThan(Integer t1, Integer t2) {
        return t1 > t2;
    }

    @Override
    public boolean greatherThanOrEqual(Integer t1, Integer t2) {
        return t1 >= t2;
    }

    @Override
    public Integer posInf() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Integer castInt(int k) {
        return k;
    }

    @Override
    public Integer epsilon() {
        // One is the smallest positive step in the integer domain.
        return 1;
    }

    @Override
    public boolean approxEqual(Integer t1, Integer t2) {
        // Objects.equals compares without unboxing, so two nulls count as equal.
        return Objects.equals(t1, t2);
    }

    @Override
    public Integer round(Integer value) {
        return value;
    }

}
