package at.ixdavan.tdl.util.data;

/**
 * Interface defining functions and constants for generic types.
 *
 */
public interface TimeTypeFunctions<T> {

    /**
     * Returns a zero value of the respective time domain.
     * 
     * @return Zero value (0).
     */
    T zero();

    /**
     * Returns the addition of t1 and t2.
     * 
     * @param t1 Value 1.
     * @param t2 Value 2.
     * @return Addition.
     */
    T plus(T t1, T t2);

    /**
     * Returns true iff t1<=t2.
     * 
     * @param t1
     * @param t2
     * @return Compare result.
     */
    boolean lessEqual(T t1, T t2);

    /**
     * Returns t1-t2.
     * 
     * @param t1
     * @param t2
     * @return Subtraction result.
     */
    T subtract(T t1, T t2);

    /**
     * Compares a time value against the integer constant k under the given relation. Unhandled
     * relations give false in both shown implementations.
     */
    boolean check(T value, ClockConstraint.Relation relation, int k);

    /**
     * Check if value is greather than some other value.
     * 
     * @param value
     * @param k Other value.
     * @return True iff value > k
     */
    boolean greatherThan(T value, T k);

    /**
     * Largest representable value: Integer.MAX_VALUE, or Double.MAX_VALUE rather than infinity.
     */
    T posInf();

    boolean greatherThanOrEqual(T value, T k);

    /**
     * Cast one integer to the respective generic type.
     * 
     * @param k
     * @return Casted integer.
     */
    T castInt(int k);

    /**
     * Smallest step the domain distinguishes. It is 1 for integers and 1e-6 for doubles in the
     * shown implementations.
     */
    T epsilon();

    /**
     * True when the values differ by at most epsilon() for doubles, and only when equal for
     * integers.
     */
    boolean approxEqual(T t1, T t2);

    /**
     * Rounds to the precision implied by epsilon(). For example, the double version turns
     * 0.1234567 into 0.123457.
     */
    T round(T value);
}
