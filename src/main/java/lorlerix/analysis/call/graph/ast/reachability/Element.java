package lorlerix.analysis.call.graph.ast.reachability;

/**
 * A declaration found in a source file.
 */
public class Element {
    /**
     * The line the declaration starts on, its Javadoc and modifiers included.
     */
    public int startLine;

    /**
     * startLine is 1-based, as CompilationUnit.getLineNumber gives it in NameGetter.find.
     */
    public Element(int startLine) {
        this.startLine = startLine;
    }
}
