package unnamed;

import java.util.Iterator;

/**
 * Gives the nodes that a node links to, in order.
 */
public interface EdgeSource {

    /**
     * Successors come as plain Objects; callers cast them to their own node type.
     */
    Iterator successors(EdgeNode node);
}
