package unnamed;

import java.io.File;
import java.util.function.Consumer;

/**
 * A call in a method's bytecode: the called class (internal name), method and descriptor, and
 * the line of the call.
 */
public class CallInstruction implements Statement {
    final MethodStatement owner;
    final String targetClass;
    final String targetName;
    final String targetDescriptor;
    private final SourceRange sourceRange;

    CallInstruction(MethodStatement owner, String targetClass, String targetName, String targetDescriptor, SourceRange sourceRange) {
        this.owner = owner;
        this.targetClass = targetClass;
        this.targetName = targetName;
        this.targetDescriptor = targetDescriptor;
        this.sourceRange = sourceRange;
    }

    public SourceRange getSourceRange() {
        return sourceRange;
    }

    /**
     * The class whose method holds this call.
     */
    public ClassInfo getDeclaringClass() {
        return owner.declaringClass;
    }

    /**
     * The method that holds this call.
     */
    public ClassInfo getOwner() {
        // MethodStatement is itself a ClassInfo, so the method is returned as one.
        return owner;
    }

    /**
     * The jar or class folder that the holding class was loaded from.
     */
    public File getLocation() {
        // The first module of the holding class's loader, which for a ClassNode is its only one.
        return owner.declaringClass.entry().module.file;
    }

    /**
     * The line of the call, or null where the class has no line numbers.
     */
    public SourceRange getPosition() {
        // A line of -1 means no line number came before the call in the bytecode.
        return sourceRange.getFirstLine() < 0 ? null : sourceRange;
    }

    /**
     * The called class.
     */
    public ClassLocation getDeclaringType() {
        // The internal name a/b/C becomes a.b.C; a nested class keeps its $.
        return new ClassLocation(null, targetClass.replace('/', '.'));
    }

    @Override
    public boolean isMethod() {
        return false;
    }

    @Override
    public void accept(Consumer<Statement> visitor) {
        visitor.accept(this);
    }

    @Override
    public String toString() {
        // Constructors print without their descriptor, e.g. <ctor for a.b.C>.
        if (targetName.equals("<init>")) {
            return "<ctor for " + targetClass.replace('/', '.') + ">";
        }
        // E.g. a/b/C, m and (I)V give a.b.C.m(I)V.
        return targetClass.replace('/', '.') + "." + targetName + targetDescriptor;
    }
}
