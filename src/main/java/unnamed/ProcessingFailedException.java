/*
 * A checked exception carrying only a message, which callers must declare or catch.
 */
package unnamed;

public class ProcessingFailedException extends Exception {

    public ProcessingFailedException(String message) {
        super(message);
    }
}
