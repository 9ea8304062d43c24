/*
 * Names a location of a timed automaton. Two locations are equal only when they are of the same
 * class and have equal ids, a null id included, so a location rebuilt from its id finds the same
 * map and set entries.
 */
package at.ixdavan.tdl.util.automata;

import java.util.Objects;

/**
 * A location of a timed automaton, identified by its id.
 */
public class Location {
    private String id;

    public Location(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check means an instance of a subclass never equals a plain Location, even
        // with the same id.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Objects.equals(id, ((Location) obj).id);
    }
}
