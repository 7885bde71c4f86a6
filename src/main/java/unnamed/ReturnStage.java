/*
 * A call stage with no fields or methods of its own.
 */
package unnamed;

public final class ReturnStage implements CallStage {
}
