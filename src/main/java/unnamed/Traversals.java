package unnamed;

import java.util.Iterator;

public final class Traversals {

    private Traversals() {
    }

    /**
     * The nodes of a walk, in walk order.
     */
    public static Iterator of(GraphWalker walker) {
        // Returns the walker itself, so reading the iterator also advances the walker.
        return walker;
    }
}
