package unnamed;

/**
 * Two stages run one after the other: the first, then the second.
 */
public final class CompositeStage implements CallStage {
    /**
     * Both stages are held as given; first runs before second.
     */
    public final CallStage first;
    public final CallStage second;

    public CompositeStage(CallStage first, CallStage second) {
        this.first = first;
        this.second = second;
    }
}
