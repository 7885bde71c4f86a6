package unnamed;

import java.util.function.Predicate;

/**
 * Accepts the call nodes that call the element, as CallGraphFactory.callsMember decides.
 */
public final class NameMatchPredicate implements Predicate {
    private final String element;

    public NameMatchPredicate(String element) {
        this.element = element;
    }

    @Override
    public boolean test(Object node) {
        // The node must be a CallGraphNode; any other object fails the cast.
        return CallGraphFactory.callsMember((CallGraphNode) node, element);
    }
}
