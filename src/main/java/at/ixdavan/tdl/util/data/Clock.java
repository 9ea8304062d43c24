/*
 * Names a clock. Equality and hashing use only the name, so a Clock created anew while parsing a
 * guard still finds its value in a ClockValuation.
 */
package at.ixdavan.tdl.util.data;

import java.util.Objects;

/**
 * A clock, identified by its name.
 */
public class Clock {
    private String name;

    public Clock(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Unlike Location, this uses instanceof, so a subclass instance with the same name counts
        // as equal.
        if (!(obj instanceof Clock))
            return false;
        return Objects.equals(name, ((Clock) obj).name);
    }
}
