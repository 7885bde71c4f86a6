package unnamed;

/**
 * A graph: iterable over its nodes, each of which gives its successors.
 */
public interface Graph<N> extends Iterable<N>, EdgeSource {
}
