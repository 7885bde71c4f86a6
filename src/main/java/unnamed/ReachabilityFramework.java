package unnamed;

import java.util.Map;

/**
 * A reachability problem: a graph, and what each provider node gives. The budget is the most
 * nodes that one provider's value can reach: the number of nodes in the graph.
 */
public abstract class ReachabilityFramework {
    final Graph graph;
    final Map providers;
    public final int budget;

    protected ReachabilityFramework(Graph graph, Map providers) {
        this.graph = graph;
        this.providers = providers;
        // Counted once here by walking every node; nodes added to the graph later are not counted.
        this.budget = CallGraphFactory.countElements(graph.iterator());
    }
}
