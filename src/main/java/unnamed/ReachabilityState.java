package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What has reached one node.
 */
public final class ReachabilityState {
    /**
     * A linked set: values keep the order providers reached the node, each once.
     */
    public final Set reached = new LinkedHashSet();
}
