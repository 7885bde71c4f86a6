/*
 * Wraps Guava's Iterators.transform so that a java.util.function.Function maps a raw iterator, one
 * value per next call.
 */
package unnamed;

import java.util.Iterator;
import java.util.function.Function;

import com.google.common.collect.Iterators;

/**
 * The values of an iterator, each passed through a function.
 */
public final class MappedIterator implements Iterator {
    private final Iterator mapped;

    public MappedIterator(Iterator source, Function function) {
        // function::apply adapts the JDK function to Guava's, and no value is mapped before next
        // asks for it.
        this.mapped = Iterators.transform(source, function::apply);
    }

    @Override
    public boolean hasNext() {
        return mapped.hasNext();
    }

    @Override
    public Object next() {
        return mapped.next();
    }
}
