/*
 * Finds call paths in a call graph between two source locations. findPaths starts a PathSearch at
 * each node that matches targetElement, with an EdgeFilter that calls matches against lineElement,
 * and keeps non-empty results. matches turns a node into a source range, requires the same file as
 * the condition, then compares lines or element names. lineMatches checks the target by range
 * containment, and other conditions by whether NameGetter finds the same start line.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.Type;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

public final class PathFinder2 {

    private LineNumberElement targetElement;
    /**
     * Package-private so EdgeFilter can test nodes against it.
     */
    LineNumberElement lineElement;
    private CallGraph callGraph;

    public PathFinder2(LineNumberElement targetElement, LineNumberElement realElement, CallGraph callGraph) {
        this.targetElement = targetElement;
        this.lineElement = realElement;
        this.callGraph = callGraph;
    }

    /**
     * E.g. base /a and full /a/b/c-d.java give b/c-d.java, then b/c-d, then b_c__d.
     */
    public static String relativeName(File base, File full) {
        URI baseUri = base.getAbsoluteFile().toURI().normalize();
        URI fullUri = full.getAbsoluteFile().toURI().normalize();
        String relativePath = baseUri.relativize(fullUri).getPath();
        return FilenameUtils.removeExtension(relativePath).replace("/", "_").replace("-", "__").replace(".", "__");
    }

    public final List findPaths() throws IOException {
        List<List<CallGraphNode>> ret = new LinkedList();
        EdgeFilter constraints = new EdgeFilter(this);
        for (CallGraphNode n : this.callGraph) {

            try {
                List res;
                // A node whose search throws AnalysisException is printed and skipped; the loop
                // goes on.
                if (matches(n, this.targetElement) && (res = (new PathSearch(this.callGraph, n, constraints)).find()) != null && res.size() > 0) {
                    ret.add(res);
                }
            } catch (AnalysisException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    final boolean matches(CallGraphNode n, LineNumberElement cond) throws IOException {
        SourceRange callSourceRange = null;
        boolean ret = false;
        // A call instruction counts only if isValidNode accepts its first line and class.
        if (n.getStatement() instanceof CallInstruction) {
            CallInstruction ci = (CallInstruction)n.getStatement();
            if (isValidNode(ci.getSourceRange().getFirstLine(), ci.getDeclaringClass())) {
                callSourceRange = ci.getSourceRange();
            }
        }

        // A dispatch counts only when its target is a ReferenceNode with a source range, and then
        // overrides any range set above.
        if (n.getStatement() instanceof DispatchInstruction) {
            DispatchInstruction di = (DispatchInstruction)n.getStatement();
            if (di.target instanceof ReferenceNode) {
                SourceRange sr = ((ReferenceNode)di.target).sourceRange;
                if (sr != null && isValidNode(sr.getFirstLine(), di.getDeclaringClass())) {
                    callSourceRange = sr;
                }
            }
        }

        if (callSourceRange != null && sameFile(cond, callSourceRange)) {
            Set elements = cond.getElements();
            // With no element names, the line test alone decides.
            if (elements.size() == 0) {
                ret = lineMatches(cond, callSourceRange);
            } else {
                for (String name : (Set<String>) elements) {
                    if (lineMatches(cond, callSourceRange)) {
                        ret = true;
                    } else if (StringUtils.isNotBlank(name)) {
                        // Otherwise a node matches when its string contains a name followed by ),
                        // e.g. foo).
                        ret = ret || n.toString().contains(name + ")");
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Rejects negative lines and classes whose type name ends with .js or moduleSource.
     */
    static boolean isValidNode(int line, ClassInfo clazz) {
        if (line < 0) {
            return false;
        } else if (!clazz.getTypeName().toString().endsWith(".js") && !clazz.getTypeName().toString().endsWith("moduleSource")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean lineMatches(LineNumberElement cond, SourceRange callSourceRange) throws IOException {
        if (callSourceRange == null) {
            return true;
        } else if (cond.startline == 0 && cond.endLine == Integer.MAX_VALUE) {
            return true;
        } else if (callSourceRange != null && cond.endLine != 0 && cond.startline != -1) {
            int firstLine = callSourceRange.getFirstLine();
            int lastLine = Integer.MAX_VALUE;
            // A last line of 0 or less counts as unbounded, so it only fits a condition ending at
            // Integer.MAX_VALUE.
            if (callSourceRange.getLastLine() > 0) {
                lastLine = callSourceRange.getLastLine();
            }

            if (cond.equals(this.targetElement)) {
                return firstLine >= cond.startline && cond.endLine >= lastLine;
            } else {
                File file = cond.getFileName();
                // The condition is probed at its midpoint line, e.g. (10 + 20) / 2 = 15; failures
                // here are outside the try and propagate.
                Set condElement = (new NameGetter(String.valueOf((cond.startline + cond.endLine) / 2), file.getCanonicalPath(), Type.LINE.toString(), file.getParent())).find();

                try {
                    int condCall = ((Element)condElement.iterator().next()).startLine;
                    Set callElement = (new NameGetter(String.valueOf(callSourceRange.getFirstLine()), file.getCanonicalPath(), Type.LINE.toString(), file.getParent())).find();
                    return ((Element)callElement.iterator().next()).startLine == condCall;
                } catch (Exception e) {
                    return firstLine >= cond.startline && cond.endLine >= lastLine;
                }
            }
        } else {
            return false;
        }
    }

    private static boolean sameFile(LineNumberElement cond, SourceRange callSourceRange) {
        URL url = callSourceRange.getUrl();

        try {
            // The URL's path is encoded (a space is %20); the URI decodes it.
            File file = new File(URI.create(url.toString()).getSchemeSpecificPart());
            // Canonical paths make differently written paths to one file compare equal.
            return file.getCanonicalPath().equals(cond.fileName.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }
}
