package unnamed;

import java.util.Iterator;

/**
 * Walks a directed graph breadth-first along its links, from the start nodes or from every node.
 */
public final class DirectedGraphIterator extends GraphIterator {

    public DirectedGraphIterator(DirectedGraph graph) {
        super(graph);
    }

    /**
     * Only nodes reachable from the given starts are walked, each once.
     */
    public DirectedGraphIterator(DirectedGraph graph, Iterator starts) {
        super(graph, starts);
    }
}
