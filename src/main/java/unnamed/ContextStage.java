/*
 * A call stage that carries one chain context, fixed when it is built.
 */
package unnamed;

public final class ContextStage implements CallStage {
    public final ChainContext context;

    public ContextStage(ChainContext context) {
        this.context = context;
    }
}
