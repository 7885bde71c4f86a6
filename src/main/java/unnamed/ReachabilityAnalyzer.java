package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Spreads what each provider node gives to every node reachable from it.
 */
public final class ReachabilityAnalyzer {
    private final ReachabilityFramework framework;
    private final Map<Object, ReachabilityState> states = new HashMap<>();

    public ReachabilityAnalyzer(ReachabilityFramework framework) {
        this.framework = framework;
    }

    /**
     * @param token checked before each provider; null when nothing can cancel the run
     */
    public void run(CancelToken token) throws CancelledException {
        for (Object entry : framework.providers.entrySet()) {
            // Cancellation is checked only between providers, never during one provider's walk.
            CallGraphFactory.checkCancelled(token);
            Map.Entry provider = (Map.Entry) entry;
            // Each provider is walked on its own; a node reached by several providers collects the
            // values of all of them.
            for (Object node : CallGraphFactory.reachableFrom(framework.graph, Collections.singleton(provider.getKey()))) {
                stateOf(node).reached.add(provider.getValue());
            }
        }
    }

    public ReachabilityState stateOf(Object node) {
        // Creates an empty state on first ask, so even a node never reached gets one.
        return states.computeIfAbsent(node, key -> new ReachabilityState());
    }
}
