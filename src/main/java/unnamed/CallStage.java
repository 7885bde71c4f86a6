package unnamed;

/**
 * A stage of the call chain that CallGraphFactory.buildCallChain composes.
 */
public interface CallStage {
}
