/*
 * Breadth-first walk that yields each node once. hasNext seeds the queue from the next unvisited
 * start only when the queue is empty. next expands a node's successors as it returns that node.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Walks a graph breadth-first from the start nodes, or from every node when none are given, so
 * each reachable node comes once.
 */
public class GraphIterator implements GraphWalker {
    private final Graph graph;
    private final Iterator starts;
    private final Deque pending = new ArrayDeque();
    /**
     * A node is marked when it is queued, not when it is returned, so it is queued at most once.
     */
    private final Set visited = new HashSet();

    public GraphIterator(Graph graph) {
        this(graph, graph.iterator());
    }

    public GraphIterator(Graph graph, Iterator starts) {
        this.graph = graph;
        this.starts = starts;
    }

    @Override
    public boolean hasNext() {
        // Starts already reached from earlier starts are skipped; with the edge A->B and starts A
        // then B, B is yielded once.
        while (pending.isEmpty() && starts.hasNext()) {
            Object start = starts.next();
            if (visited.add(start)) {
                pending.add(start);
            }
        }
        return !pending.isEmpty();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object node = pending.pollFirst();
        Iterator successors = graph.successors((EdgeNode) node);
        while (successors.hasNext()) {
            Object successor = successors.next();
            if (visited.add(successor)) {
                pending.addLast(successor);
            }
        }
        return node;
    }
}
