package unnamed;

/**
 * The kind of a callee.
 */
public interface CalleeType {
}
