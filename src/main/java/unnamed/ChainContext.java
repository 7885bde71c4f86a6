package unnamed;

/**
 * What a call chain's context stage works in; handed in by the caller of buildCallChain.
 */
public interface ChainContext {
}
