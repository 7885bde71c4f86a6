/*
 * Wraps Guava's Iterators.filter so that a java.util.function.Predicate can filter a raw iterator,
 * lazily and in source order.
 */
package unnamed;

import java.util.Iterator;
import java.util.function.Predicate;

import com.google.common.collect.Iterators;

/**
 * The values of an iterator that a predicate accepts.
 */
public final class FilteredIterator implements Iterator {
    private final Iterator filtered;

    public FilteredIterator(Iterator source, Predicate predicate) {
        // predicate::test adapts the JDK predicate to Guava's, and the source advances only as
        // this iterator is read.
        this.filtered = Iterators.filter(source, predicate::test);
    }

    @Override
    public boolean hasNext() {
        return filtered.hasNext();
    }

    @Override
    public Object next() {
        return filtered.next();
    }
}
