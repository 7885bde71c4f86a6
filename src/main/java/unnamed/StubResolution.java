package unnamed;

/**
 * A callee resolved to a stub method. Its ORIGIN is the method that holds the call.
 */
public final class StubResolution implements Annotatable {
    private final StubInfo info;

    public StubResolution(StubInfo info) {
        this.info = info;
    }

    @Override
    public Object get(Object key) {
        // Keys compare by identity; any other key gives null, and each ORIGIN lookup builds a new
        // annotation.
        return key == AnnotationKeys.ORIGIN ? new OriginAnnotation(info.site.getOwner()) : null;
    }
}
