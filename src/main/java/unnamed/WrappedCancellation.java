package unnamed;

/**
 * Carries a CancelledException out of code that declares no checked exception.
 */
public class WrappedCancellation extends RuntimeException {

    public WrappedCancellation(CancelledException cause) {
        // Keeps the cancellation's message and puts the cancellation itself as cause, so callers
        // can unwrap it.
        super(cause.getMessage(), cause);
    }
}
