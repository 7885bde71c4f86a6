package unnamed;

import java.util.Collection;
import java.util.List;

import org.objectweb.asm.Type;

/**
 * A method of a class read from bytecode. Its body is the call instructions of its code; a method
 * without code (abstract or native) is a stub.
 */
public final class MethodStatement extends BodyStatement implements ClassInfo {
    final ClassNode declaringClass;
    final String name;
    final String descriptor;
    public final boolean isStub;

    MethodStatement(ClassNode declaringClass, String name, String descriptor, boolean isStub) {
        this.declaringClass = declaringClass;
        this.name = name;
        this.descriptor = descriptor;
        this.isStub = isStub;
    }

    public Visitable[] getBody() {
        // Copies the body statements into a new array on every call.
        return getBodyStatements().toArray(new Visitable[0]);
    }

    @Override
    protected List<Statement> loadBody() {
        // The declaring class reads the body of this method.
        return declaringClass.readBody(this);
    }

    @Override
    public boolean isMethod() {
        return true;
    }

    @Override
    public String getTypeName() {
        // Type name, hierarchy, kind and source file are all those of the declaring class.
        return declaringClass.getTypeName();
    }

    @Override
    public Collection<ClassInfo> getHierarchy() {
        return declaringClass.getHierarchy();
    }

    @Override
    public String getKind() {
        return declaringClass.getKind();
    }

    /**
     * The signature: dotted class, method name, the parameter descriptors separated by ',', and
     * the return descriptor, e.g. a.B.run(Ljava/lang/String;,I)V.
     */
    @Override
    public Descriptor getDescriptor() {
        StringBuilder parameters = new StringBuilder();
        for (Type type : Type.getArgumentTypes(descriptor)) {
            // No comma before the first parameter; a method without parameters gives ().
            parameters.append(parameters.length() == 0 ? "" : ",").append(type.getDescriptor());
        }
        // The return part is a descriptor as well: a method run returning int on class a.B with no
        // parameters gives a.B.run()I.
        return new Descriptor(declaringClass.getDescriptor().signature + "." + name + "(" + parameters + ")" + Type.getReturnType(descriptor).getDescriptor());
    }

    @Override
    public String getSourceFile() {
        return declaringClass.getSourceFile();
    }

    @Override
    public Collection<Statement> members() {
        return getBodyStatements();
    }

    @Override
    public String toString() {
        // Built anew from the descriptor on each call.
        return getDescriptor().signature;
    }
}
