package unnamed;

/**
 * The method a dispatch refers to, at the source range of the call.
 */
public final class ReferenceNode {
    /**
     * Only the range is held; the method referred to is not stored here.
     */
    public final SourceRange sourceRange;

    public ReferenceNode(SourceRange sourceRange) {
        this.sourceRange = sourceRange;
    }
}
