package lorlerix.analysis.call.graph.ast.reachability;

/**
 * What a NameGetter looks up.
 */
public enum Type {
    /**
     * NameGetter.find answers only this constant.
     */
    LINE
}
