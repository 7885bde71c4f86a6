/*
 * Passes nodes and successors through from a base graph. Its iterators refuse remove, so callers
 * cannot delete from the base through this view.
 */
package unnamed;

import java.util.Iterator;

import com.google.common.collect.Iterators;

/**
 * A read-only view of a graph.
 */
public class UnmodifiableGraph implements Graph {
    private final Graph base;

    public UnmodifiableGraph(Graph base) {
        this.base = base;
    }

    @Override
    public Iterator iterator() {
        return Iterators.unmodifiableIterator(base.iterator());
    }

    @Override
    public Iterator successors(EdgeNode node) {
        return Iterators.unmodifiableIterator(base.successors(node));
    }
}
