package at.ixdavan.tdl.util.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class CollectionUtil {
    /**
     * Create n times the desired object using the supplier.
     * 
     * @param n
     * @param supplier
     * @return The list with the desired objects.
     */
    public static <T> List<T> createNTimes(int n, Supplier<T> supplier) {
        // A negative n throws IllegalArgumentException.
        List<T> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            result.add(supplier.get());
        }
        return result;
    }

    public static <T> Set<T> anySubset(int size, Set<T> states) {
        // Which elements are taken depends on the set's iteration order. A size at or above the
        // set size returns all elements, and a negative size throws.
        return states.stream().limit(size).collect(Collectors.toSet());
    }

    /**
     * Gets some element of the set.
     * 
     * @param set
     * @return Any element of the set.
     */
    public static <T> T any(Set<T> set) {
        // An empty set throws NoSuchElementException.
        return set.iterator().next();
    }

    /**
     * Selects a random element from a list.
     * 
     * @param list The list in which the element should be selected.
     * @param randSource
     * @return The selected element.
     */
    public static <T> T anyRandom(List<T> list, Random randSource) {
        // An empty list throws because nextInt(0) rejects a bound of 0.
        return list.get(randSource.nextInt(list.size()));
    }
}
