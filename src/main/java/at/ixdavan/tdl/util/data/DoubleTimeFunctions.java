/*
 * Supplies Double arithmetic, comparisons and clock-constraint checks for a real-valued time
 * domain, using 1e-6 both as the approxEqual tolerance and as the precision of round.
 */
package at.ixdavan.tdl.util.data;

public class DoubleTimeFunctions implements TimeTypeFunctions<Double> {

    @Override
    public Double zero() {
        return (double) 0;
    }

    @Override
    public Double plus(Double t1, Double t2) {
        return t1 + t2;
    }

    @Override
    public boolean lessEqual(Double t1, Double t2) {
        return t1 <= t2;
    }

    @Override
    public Double subtract(Double t1, Double t2) {
        return t1 - t2;
    }

    @Override
    public boolean check(Double value, ClockConstraint.Relation relation, int k) {
        // k is widened to double before the comparison; any relation other than the four handled
        // returns false.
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
    public boolean greatherThan(Double t1, Double t2) {
        return t1 > t2;
    }

    @Override
    public boolean greatherThanOrEqual(Double t1, Double t2) {
        return t1 >= t2;
    }

    @Override
    public Double posInf() {
        // The largest finite double, not POSITIVE_INFINITY.
        return Double.MAX_VALUE;
    }

    @Override
    public Double castInt(int k) {
        return Double.valueOf(k);
    }

    @Override
    public Double epsilon() {
        return 1e-6;
    }

    @Override
    public boolean approxEqual(Double t1, Double t2) {
        // The bound is inclusive, so values exactly epsilon apart still count as equal.
        return Math.abs(t1 - t2) <= epsilon();
    }

    @Override
    public Double round(Double value) {
        // Rounds to six decimals: 1.23456789 times 1e6 is 1234567.89, Math.round gives 1234568,
        // and dividing back gives 1.234568.
        return Math.round(value * 1e6) / 1e6;
    }

}
