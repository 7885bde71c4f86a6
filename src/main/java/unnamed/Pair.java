/*
 * Holds two final values whose equality and hash follow both values, nulls included, so equal
 * pairs act as the same map key.
 */
package unnamed;

import java.util.Objects;

/**
 * Two values; equal when both values are equal.
 */
public class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check, rather than instanceof, means a ReachabilityResult never equals a
        // plain Pair that holds the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pair other = (Pair) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
