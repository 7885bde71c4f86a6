package unnamed;

import java.util.Set;

/**
 * The result for one node: what reached it, and the model's budget.
 */
public final class ReachabilityEntry {
    /**
     * Holds the set passed in; later changes to it show here.
     */
    public final Set reached;
    public final int budget;

    public ReachabilityEntry(Set reached, int budget) {
        this.reached = reached;
        this.budget = budget;
    }
}
