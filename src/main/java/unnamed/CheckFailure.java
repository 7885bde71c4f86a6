package unnamed;

/**
 * A failed internal check (require, fail).
 */
public class CheckFailure extends RuntimeException {

    public CheckFailure() {
        super();
    }

    public CheckFailure(String message) {
        super(message);
    }
}
