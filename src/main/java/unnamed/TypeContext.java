package unnamed;

/**
 * What is known of the types at a call; handed in by the caller of a CalleeResolver.
 */
public interface TypeContext {
}
