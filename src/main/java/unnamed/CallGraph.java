/*
 * Builds the call graph breadth-first from application code. Every method of each class whose kind
 * is Application is reached first, and its call nodes become the roots. A queue of reached methods
 * is then drained: each call is resolved through the hierarchy and linked to the call nodes of its
 * targets. callsOf maps each reached method to its call nodes and doubles as the visited set, so
 * each method is read and queued once.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The calls of the methods reachable from the application: a node per call instruction, linked
 * to the call nodes of the methods that call can run. The roots are the calls in the methods of
 * application classes.
 */
public final class CallGraph implements DirectedGraph<CallGraphNode> {
    private final Map<MethodStatement, List<CallGraphNode>> callsOf = new LinkedHashMap<>();
    private final List<CallGraphNode> nodes = new ArrayList<>();
    private final List<CallGraphNode> roots = new ArrayList<>();

    public CallGraph(ClassHierarchy hierarchy) {
        Deque<MethodStatement> pending = new ArrayDeque<>();
        for (ClassInfo type : hierarchy) {
            if ("Application".equals(type.getKind())) {
                for (Statement method : type.members()) {
                    reach((MethodStatement) method, pending);
                    // reach has just stored this method's calls, so the lookup cannot miss.
                    roots.addAll(callsOf.get(method));
                }
            }
        }
        while (!pending.isEmpty()) {
            for (CallGraphNode node : callsOf.get(pending.poll())) {
                for (MethodStatement method : hierarchy.resolve(node.getStatement())) {
                    reach(method, pending);
                    // reach runs first, so the target's calls exist even when the target is new.
                    node.successors.addAll(callsOf.get(method));
                }
            }
        }
    }

    private void reach(MethodStatement method, Deque<MethodStatement> pending) {
        // Reaching a method already seen does nothing, which ends cycles such as a method calling
        // itself.
        if (!callsOf.containsKey(method)) {
            List<CallGraphNode> calls = new ArrayList<>();
            for (Statement call : method.getBodyStatements()) {
                calls.add(new CallGraphNode((CallInstruction) call));
            }
            callsOf.put(method, calls);
            nodes.addAll(calls);
            pending.add(method);
        }
    }

    public Collection<CallGraphNode> getRoots() {
        return Collections.unmodifiableList(roots);
    }

    @Override
    public Iterator<CallGraphNode> iterator() {
        // Nodes come in the order their methods were reached.
        return Collections.unmodifiableList(nodes).iterator();
    }

    @Override
    public Iterator successors(EdgeNode node) {
        return ((CallGraphNode) node).successors.iterator();
    }
}
