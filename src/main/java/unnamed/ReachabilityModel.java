/*
 * A reachability problem that can be built, since the framework class is abstract; it adds nothing
 * of its own.
 */
package unnamed;

import java.util.Map;

public final class ReachabilityModel extends ReachabilityFramework {

    public ReachabilityModel(Graph graph, Map providers) {
        super(graph, providers);
    }
}
