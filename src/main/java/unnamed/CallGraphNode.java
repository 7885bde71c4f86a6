package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A call instruction of a reachable method. It leads to the call nodes of every method its call
 * can run.
 */
public final class CallGraphNode implements EdgeNode {
    private final CallInstruction call;
    /**
     * Package-private so that only CallGraph links nodes, after they are built.
     */
    final List<CallGraphNode> successors = new ArrayList<>();

    CallGraphNode(CallInstruction call) {
        this.call = call;
    }

    public CallInstruction getStatement() {
        return call;
    }

    /**
     * The call site: the call, the method that holds it and where.
     */
    public CallInstruction getSite() {
        // The same object as getStatement.
        return call;
    }

    @Override
    public String toString() {
        return "Node: " + call;
    }
}
