package unnamed;

/**
 * A virtual or interface call: the method run is chosen by the receiver's class.
 */
public final class DispatchInstruction extends CallInstruction {
    public final ReferenceNode target;

    DispatchInstruction(MethodStatement owner, String targetClass, String targetName, String targetDescriptor, SourceRange sourceRange) {
        super(owner, targetClass, targetName, targetDescriptor, sourceRange);
        // Each dispatch gets its own reference node, at the same source range as the call.
        this.target = new ReferenceNode(sourceRange);
    }
}
