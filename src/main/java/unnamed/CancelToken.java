/*
 * Reports whether work is cancelled and, through reason, why.
 */
package unnamed;

public interface CancelToken {

    boolean isCancelled();

    String reason();
}
