package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;

import unnamed.CallGraphFactory;

/**
 * Looks up elements of a Java source file; the Type says what is looked up.
 */
public class NameGetter {

    private String line;
    private String filePath;
    private Type type;

    /**
     * parentDir is not needed for Type.LINE lookups.
     */
    public NameGetter(String line, String filePath, String type, String parentDir) {
        this.line = line;
        this.filePath = filePath;
        // Throws IllegalArgumentException when type names no Type constant; parentDir is not kept.
        this.type = Type.valueOf(type);
    }

    /**
     * For Type.LINE, the innermost method, constructor, initializer or type declaration that
     * encloses the line; empty when none does.
     */
    public Set find() throws IOException {
        Set ret = new HashSet();
        if (this.type == Type.LINE) {
            // A line that is not a decimal integer throws NumberFormatException here.
            final int lineNumber = Integer.parseInt(this.line);
            final CompilationUnit unit = CallGraphFactory.parseJavaFile(new File(this.filePath));
            // A one-slot array, so the anonymous visitor can set the result.
            final ASTNode[] innermost = new ASTNode[1];
            unit.accept(new ASTVisitor() {
                @Override
                public boolean preVisit2(ASTNode node) {
                    int first = unit.getLineNumber(node.getStartPosition());
                    // A node ends on the line of its last character, hence the minus one.
                    int last = unit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
                    // Returning false means none of this node's children are visited, since none
                    // can hold the line.
                    if (lineNumber < first || lineNumber > last) {
                        return false;
                    }
                    // Children are visited after their parent, so the last one kept is the innermost.
                    if (node instanceof MethodDeclaration || node instanceof Initializer || node instanceof AbstractTypeDeclaration) {
                        innermost[0] = node;
                    }
                    return true;
                }
            });
            if (innermost[0] != null) {
                // At most one element is returned; a body declaration's start position includes
                // its Javadoc.
                ret.add(new Element(unit.getLineNumber(innermost[0].getStartPosition())));
            }
        }

        return ret;
    }
}
