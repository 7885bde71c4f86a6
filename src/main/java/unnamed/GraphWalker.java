package unnamed;

import java.util.Iterator;

/**
 * A walk over the nodes of a graph, each node once.
 */
public interface GraphWalker extends Iterator {
}
