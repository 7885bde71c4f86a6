package unnamed;

/**
 * What buildCallChain puts in the chain.
 */
public final class AnalysisOptions {
    public final Flags flags = new Flags();

    /**
     * Fields start at 0 and false until the caller sets them.
     */
    public static final class Flags {
        public int maxDepth;
        public boolean skipDispatch;
        public boolean skipFields;
    }
}
