/*
 * Predicate that PathFinder2 passes to PathSearch: it accepts a call graph node that matches the
 * finder's lineElement. Constructor nodes are rejected outright. A call instruction must first
 * pass isValidNode. IO and resolve failures count as rejection; analysis failures are printed and
 * also reject.
 */
package unnamed;

import java.io.IOException;
import java.util.function.Predicate;

final class EdgeFilter implements Predicate {

    private PathFinder2 finder;

    EdgeFilter(PathFinder2 finder) {
        this.finder = finder;
    }

    private boolean accepts(CallGraphNode n) {
        String nodeString = n.toString();
        boolean ret;
        // Recognised only by the node's string form.
        if (nodeString.startsWith("Node: <ctor for")) {
            return false;
        } else {
            ret = false;
            Statement s;
            if ((s = n.getStatement()) instanceof CallInstruction) {
                CallInstruction ci = (CallInstruction)s;
                if (PathFinder2.isValidNode(ci.getSourceRange().getFirstLine(), ci.getDeclaringClass())) {
                    try {
                        ret = this.finder.matches(n, this.finder.lineElement);
                    } catch (IOException | ResolveException ignored) {
                    } catch (AnalysisException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    ret = this.finder.matches(n, this.finder.lineElement);
                } catch (IOException | ResolveException ignored) {
                } catch (AnalysisException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }
    }

    @Override
    public final boolean test(Object n) {
        return this.accepts((CallGraphNode)n);
    }
}
