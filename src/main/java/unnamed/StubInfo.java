package unnamed;

/**
 * A call into a stub method: its type context and call site.
 */
public final class StubInfo {
    final TypeContext context;
    /**
     * The site's owner becomes the ORIGIN of a StubResolution.
     */
    final CallInstruction site;

    public StubInfo(TypeContext context, CallInstruction site) {
        this.context = context;
        this.site = site;
    }
}
