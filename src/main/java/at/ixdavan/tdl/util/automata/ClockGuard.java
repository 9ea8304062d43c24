package at.ixdavan.tdl.util.automata;

import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.ClockConstraint;
import at.ixdavan.tdl.util.data.ClockConstraint.Relation;
import at.ixdavan.tdl.util.data.ClockValuation;
import at.ixdavan.tdl.util.data.TimeTypeFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A conjunction of clock constraints. Without constraints the guard is true. It is written as
 * "true" or as its constraints joined by "&&", for example "x >= 3 && x < 5".
 */
public class ClockGuard {

    private static final String constraintRegex = "([a-zA-Z0-9_]+)\\s*(<=|<|>=|>)\\s*(-?[0-9]+)";

    /**
     * Matches the text of a guard as toString writes it. It has nine groups, the first one being
     * the whole guard.
     */
    public static final String guardRegex = String.format("(true|(%s)(\\s*&&\\s*%s)*)", constraintRegex, constraintRegex);

    private static final Pattern uppaalConstraintPattern =
            Pattern.compile("([a-zA-Z0-9_]+)\\s*(<=|<|>=|>|==)\\s*(-?[0-9]+)");

    private List<ClockConstraint> constraints = new ArrayList<>();

    public ClockGuard() {
    }

    public void add(Clock c, int k, Relation relation) {
        constraints.add(new ClockConstraint(c, k, relation));
    }

    public List<ClockConstraint> getConstraints() {
        return constraints;
    }

    public boolean isTrue() {
        return constraints.isEmpty();
    }

    /**
     * A guard is simple if it bounds each of its clocks to a point (x &gt;= n &amp;&amp; x &lt;= n), to an open
     * unit interval (x &gt; n &amp;&amp; x &lt; n + 1) or only from below by x &gt; n.
     */
    public boolean isSimple() {
        return constraints.stream().map(ClockConstraint::getClock).distinct().allMatch(c -> {
            List<ClockConstraint> onClock = constraints.stream()
                    .filter(constr -> constr.getClock().equals(c))
                    .collect(Collectors.toList());
            if (onClock.size() == 1) {
                return onClock.get(0).getRelation() == Relation.gt;
            }
            Optional<ClockConstraint> lower = onClock.stream()
                    .filter(constr -> constr.getRelation() == Relation.gt || constr.getRelation() == Relation.geq)
                    .findAny();
            Optional<ClockConstraint> upper = onClock.stream()
                    .filter(constr -> constr.getRelation() == Relation.lt || constr.getRelation() == Relation.leq)
                    .findAny();
            if (onClock.size() != 2 || !lower.isPresent() || !upper.isPresent()) {
                return false;
            }
            boolean point = lower.get().getRelation() == Relation.geq && upper.get().getRelation() == Relation.leq
                    && lower.get().getK() == upper.get().getK();
            boolean unitInterval = lower.get().getRelation() == Relation.gt && upper.get().getRelation() == Relation.lt
                    && lower.get().getK() + 1 == upper.get().getK();
            return point || unitInterval;
        });
    }

    public <T> boolean satisfied(ClockValuation<T> cv) {
        T zero = cv.getTimeFuncs().zero();
        return constraints.stream().allMatch(constr -> constr.satisfied(cv, zero));
    }

    /**
     * Returns the smallest delay d, at most largestDelay, such that the guard holds on cv delayed
     * by d, or empty if there is none. A strict lower bound is passed by the time domain's
     * epsilon.
     */
    public <T> Optional<T> satisfied(ClockValuation<T> cv, T largestDelay) {
        TimeTypeFunctions<T> timeFuncs = cv.getTimeFuncs();
        T smallestDelay = timeFuncs.zero();
        for (ClockConstraint constr : constraints) {
            if (constr.getRelation() == Relation.geq || constr.getRelation() == Relation.gt) {
                T bound = timeFuncs.subtract(timeFuncs.castInt(constr.getK()), cv.get(constr.getClock()));
                if (constr.getRelation() == Relation.gt) {
                    bound = timeFuncs.plus(bound, timeFuncs.epsilon());
                }
                if (timeFuncs.greatherThan(bound, smallestDelay)) {
                    smallestDelay = bound;
                }
            }
        }
        smallestDelay = timeFuncs.round(smallestDelay);
        if (timeFuncs.greatherThan(smallestDelay, timeFuncs.round(largestDelay))) {
            return Optional.empty();
        }
        T delay = smallestDelay;
        return constraints.stream().allMatch(constr -> constr.satisfied(cv, delay)) ? Optional.of(smallestDelay)
                : Optional.empty();
    }

    public ClockGuard copy() {
        ClockGuard copy = new ClockGuard();
        constraints.forEach(constr -> copy.add(constr.getClock(), constr.getK(), constr.getRelation()));
        return copy;
    }

    /**
     * Parses a guard written as toString writes it.
     */
    public static ClockGuard guardFromString(String guardString) {
        return guardFromString(guardString, false);
    }

    /**
     * Parses a guard such as "x &gt;= 3 &amp;&amp; x &lt; 5". With uppaal set, the UPPAAL equality x == 3 is
     * accepted too and becomes x &gt;= 3 &amp;&amp; x &lt;= 3.
     */
    public static ClockGuard guardFromString(String guardString, boolean uppaal) {
        ClockGuard guard = new ClockGuard();
        String trimmed = guardString.trim();
        if (trimmed.isEmpty() || trimmed.equals("true")) {
            return guard;
        }
        for (String constraint : trimmed.split("&&")) {
            Matcher matcher = uppaalConstraintPattern.matcher(constraint.trim());
            if (!matcher.matches() || (!uppaal && matcher.group(2).equals("=="))) {
                throw new IllegalArgumentException("Cannot parse guard: " + guardString);
            }
            Clock clock = new Clock(matcher.group(1));
            int k = Integer.parseInt(matcher.group(3));
            if (matcher.group(2).equals("==")) {
                guard.add(clock, k, Relation.geq);
                guard.add(clock, k, Relation.leq);
            } else {
                guard.add(clock, k, Relation.fromString(matcher.group(2)));
            }
        }
        return guard;
    }

    @Override
    public String toString() {
        if (constraints.isEmpty()) {
            return "true";
        }
        return constraints.stream().map(ClockConstraint::toString).collect(Collectors.joining(" && "));
    }

    /**
     * Guards are equal if they hold the same constraints, in any order.
     */
    @Override
    public int hashCode() {
        return new HashSet<>(constraints).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return new HashSet<>(constraints).equals(new HashSet<>(((ClockGuard) obj).constraints));
    }
}
