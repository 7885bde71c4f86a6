package unnamed;

/**
 * Names the method something comes from.
 */
public final class OriginAnnotation {
    /**
     * Held as given; StubResolution builds a new one on each ORIGIN lookup.
     */
    public final ClassInfo origin;

    public OriginAnnotation(ClassInfo origin) {
        this.origin = origin;
    }
}
