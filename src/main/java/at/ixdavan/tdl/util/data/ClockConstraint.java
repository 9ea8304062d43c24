package at.ixdavan.tdl.util.data;

import java.util.Objects;

/**
 * Compares one clock against an integer constant k, for example x &lt;= 5.
 */
public class ClockConstraint {

    public enum Relation {
        lt("<"), leq("<="), gt(">"), geq(">=");

        private final String symbol;

        Relation(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }

        /**
         * The relation written as symbol, for example "&gt;=" gives geq.
         */
        public static Relation fromString(String symbol) {
            for (Relation r : values()) {
                if (r.symbol.equals(symbol)) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown relation: " + symbol);
        }
    }

    private Clock clock;
    private Relation relation;
    private int k;

    public ClockConstraint(Clock clock, int k, Relation relation) {
        this.clock = clock;
        this.k = k;
        this.relation = relation;
    }

    public Clock getClock() {
        return clock;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    /**
     * Whether the constraint holds once the valuation is delayed by delay. The clock value is
     * rounded to the precision of the time domain first, so that a sum of delays meets the
     * constant it adds up to.
     */
    public <T> boolean satisfied(ClockValuation<T> cv, T delay) {
        TimeTypeFunctions<T> timeFuncs = cv.getTimeFuncs();
        return timeFuncs.check(timeFuncs.round(timeFuncs.plus(cv.get(clock), delay)), relation, k);
    }

    @Override
    public String toString() {
        return clock + " " + relation + " " + k;
    }

    @Override
    public int hashCode() {
        return Objects.hash(clock, relation, k);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ClockConstraint other = (ClockConstraint) obj;
        return k == other.k && relation == other.relation && Objects.equals(clock, other.clock);
    }
}
