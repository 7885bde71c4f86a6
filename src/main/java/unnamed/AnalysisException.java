package unnamed;

/**
 * Unchecked failure of an analysis step.
 */
public class AnalysisException extends RuntimeException {

    /**
     * Unchecked, so analysis steps can throw it without declaring it.
     */
    public AnalysisException(String message) {
        super(message);
    }
}
