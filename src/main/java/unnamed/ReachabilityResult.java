package unnamed;

/**
 * A call graph node or element name paired with what it reaches; equal contents are equal keys.
 */
public final class ReachabilityResult extends Pair {

    /**
     * Equality is Pair's, so only another ReachabilityResult can equal it.
     */
    public ReachabilityResult(Object first, Object second) {
        super(first, second);
    }
}
