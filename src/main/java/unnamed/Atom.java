/*
 * Wraps a string so names compare and hash by value; equals and hashCode both go through the name,
 * and both accept a null name.
 */
package unnamed;

import java.util.Objects;

/**
 * A name, compared by value.
 */
public final class Atom {
    private final String name;

    private Atom(String name) {
        this.name = name;
    }

    public static Atom of(String name) {
        return new Atom(name);
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Atom && Objects.equals(name, ((Atom) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
