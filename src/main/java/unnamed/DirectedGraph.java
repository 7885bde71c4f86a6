package unnamed;

/**
 * A graph whose links run one way, from a node to its successors.
 */
public interface DirectedGraph<N> extends Graph<N> {
}
