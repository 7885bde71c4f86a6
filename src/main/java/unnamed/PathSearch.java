package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Breadth-first search in a call graph for a shortest path from a start node to a node the
 * predicate accepts.
 */
public final class PathSearch {
    private final CallGraph graph;
    private final CallGraphNode start;
    private final Predicate predicate;

    public PathSearch(CallGraph graph, CallGraphNode start, Predicate predicate) {
        this.graph = graph;
        this.start = start;
        this.predicate = predicate;
    }

    /**
     * @return the path, start first, or null when no accepted node is reachable
     */
    public List<CallGraphNode> find() {
        Map<CallGraphNode, CallGraphNode> parents = new HashMap<>();
        // The start's parent is null, which ends the walk back along the path.
        parents.put(start, null);
        Deque<CallGraphNode> pending = new ArrayDeque<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            CallGraphNode node = pending.poll();
            // Tested when taken from the queue, so the start itself can match, and the first match
            // found has a shortest path.
            if (predicate.test(node)) {
                LinkedList<CallGraphNode> path = new LinkedList<>();
                for (CallGraphNode step = node; step != null; step = parents.get(step)) {
                    path.addFirst(step);
                }
                return path;
            }
            for (Iterator successors = graph.successors(node); successors.hasNext(); ) {
                CallGraphNode successor = (CallGraphNode) successors.next();
                // A node gets its parent once, when first seen, so parents also serves as the
                // visited set.
                if (!parents.containsKey(successor)) {
                    parents.put(successor, node);
                    pending.add(successor);
                }
            }
        }
        return null;
    }
}
