package unnamed;

import java.util.Iterator;

public final class Sequences {

    private Sequences() {
    }

    /**
     * An Iterable over what the iterator has left, for a for-each loop; it can be walked once.
     */
    public static Iterable of(Iterator iterator) {
        // Every call of iterator() returns the same iterator, so a second loop sees nothing.
        return () -> iterator;
    }
}
