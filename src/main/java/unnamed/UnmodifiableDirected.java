package unnamed;

/**
 * A read-only view of a directed graph.
 */
public final class UnmodifiableDirected extends UnmodifiableGraph implements DirectedGraph {

    /**
     * Adds no state; all reads pass through UnmodifiableGraph to the base.
     */
    public UnmodifiableDirected(DirectedGraph base) {
        super(base);
    }
}
