/*
 * A call stage that holds no state and adds no behaviour.
 */
package unnamed;

public final class TerminalStage implements CallStage {
}
