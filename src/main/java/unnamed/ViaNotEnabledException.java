package unnamed;

/**
 * The vulnerability service has no data to serve.
 */
public class ViaNotEnabledException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; it carries only a message.
     */
    public ViaNotEnabledException(String message) {
        super(message);
    }
}
