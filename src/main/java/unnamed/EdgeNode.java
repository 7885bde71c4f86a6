package unnamed;

/**
 * A node of a graph.
 */
public interface EdgeNode {
}
