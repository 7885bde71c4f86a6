package unnamed;

/**
 * The work was cancelled through its CancelToken.
 */
public class CancelledException extends Exception {

    private CancelledException(String reason) {
        super(reason);
    }

    /**
     * The only way to create one; the reason becomes the message.
     */
    public static CancelledException create(String reason) {
        return new CancelledException(reason);
    }
}
