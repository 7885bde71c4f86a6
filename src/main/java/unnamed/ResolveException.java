package unnamed;

/**
 * A file or archive that could not be read or resolved.
 */
public class ResolveException extends AnalysisException {

    /**
     * Passes only the message on; no cause is kept.
     */
    public ResolveException(String message) {
        super(message);
    }
}
