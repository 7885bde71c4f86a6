package unnamed;

/**
 * Decides what a call node's callee resolves to.
 */
public interface CalleeResolver {

    Annotatable resolveCallee(CallGraphNode callNode, TypeContext context, Statement callee, OriginHolder[] holders);

    CalleeType getCalleeType(CallGraphNode callNode, TypeContext context);
}
