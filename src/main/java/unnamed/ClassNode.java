/*
 * Reads one class file with ASM in two passes. The constructor's header pass records the supertype
 * names, the source file name and a MethodStatement per method, skipping code. A later body pass,
 * run by readBody, turns every method's call instructions into statements stored in each method's
 * cachedBody. Supertypes are resolved by name through the owning ClassHierarchy and cached.
 * resetCaches drops that cache and the method bodies so both are rebuilt on demand. The source
 * location used in each call's range is looked up once per class through its ClassEntry.
 */
package unnamed;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A class read from its class file; as a statement, its body is its methods. Its loader is the
 * loader of the module that holds it, so loader.reference.getModules() names that one module.
 */
public final class ClassNode extends BodyStatement implements ClassInfo {
    public final ScopeLoader loader;
    public final EntryKey classRef;
    private final ClassHierarchy hierarchy;
    private final String name;
    private final List<MethodStatement> methods = new ArrayList<>();
    private String superName;
    private String[] interfaces;
    private String sourceFile;
    private URL sourceUrl;
    private Collection<ClassInfo> cachedHierarchy;

    ClassNode(ClassHierarchy hierarchy, ScopeLoader loader, String name) {
        this.hierarchy = hierarchy;
        this.loader = loader;
        this.name = name;
        // The key uses the dotted name, which ClassHierarchy.lookupClass turns back into this
        // internal name.
        this.classRef = EntryKey.create(EntryScope.DEFAULT, Atom.of(name.replace('/', '.')));
        read(true);
    }

    ClassEntry entry() {
        // Takes the first module of the loader, which is this class's own module.
        return (ClassEntry) loader.reference.getModules().iterator().next();
    }

    /**
     * Drops what the class caches: its hierarchy and the bodies of its methods, read again when
     * next asked for.
     */
    public void resetCaches() {
        cachedHierarchy = null;
        for (MethodStatement method : methods) {
            method.cachedBody = null;
        }
    }

    @Override
    protected List<Statement> loadBody() {
        return Collections.unmodifiableList(methods);
    }

    @Override
    public boolean isMethod() {
        return false;
    }

    List<Statement> readBody(MethodStatement method) {
        // The body pass refills the bodies of all methods of the class, not only this one, each
        // with a fresh list.
        read(false);
        return method.cachedBody;
    }

    MethodStatement findMethod(String methodName, String descriptor) {
        for (MethodStatement method : methods) {
            if (method.name.equals(methodName) && method.descriptor.equals(descriptor)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Reads the class file: the first read records the class's header and methods and skips their
     * code; a later read fills the bodies of all its methods.
     */
    private void read(final boolean header) {
        // The header pass passes SKIP_CODE, so ASM reads no method code then.
        new ClassReader(loader.bytes(name)).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String className, String signature, String superClass, String[] superInterfaces) {
                // Header fields are set only on the first pass; the body pass leaves them as first
                // read.
                if (header) {
                    superName = superClass;
                    interfaces = superInterfaces;
                }
            }

            @Override
            public void visitSource(String source, String debug) {
                if (header) {
                    sourceFile = source;
                }
            }

            @Override
            public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                if (header) {
                    // A method is flagged when it is abstract or native, the cases with no code.
                    methods.add(new MethodStatement(ClassNode.this, methodName, descriptor, (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0));
                    return null;
                }
                // The body pass matches methods by name and descriptor to the statements the
                // header pass made.
                final MethodStatement owner = findMethod(methodName, descriptor);
                final List<Statement> body = new ArrayList<>();
                owner.cachedBody = body;
                return new MethodVisitor(Opcodes.ASM9) {
                    // Starts at -1 for each method. Calls before the first line entry, or in a
                    // class without line info, keep -1, which CallInstruction.getPosition reports
                    // as null.
                    private int line = -1;

                    @Override
                    public void visitLineNumber(int lineNumber, Label start) {
                        // Each call takes the most recent line entry seen, which is the line it is
                        // on.
                        line = lineNumber;
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String targetClass, String targetName, String targetDescriptor, boolean isInterface) {
                        // Calls on arrays (clone) have no class to lead to.
                        if (targetClass.startsWith("[")) {
                            return;
                        }
                        SourceRange range = new SourceRange(line, line, sourceUrl());
                        // Virtual and interface calls become DispatchInstruction, so resolve also
                        // adds overriding methods of subtypes; static and special calls become a
                        // plain CallInstruction.
                        if (opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE) {
                            body.add(new DispatchInstruction(owner, targetClass, targetName, targetDescriptor, range));
                        } else {
                            body.add(new CallInstruction(owner, targetClass, targetName, targetDescriptor, range));
                        }
                    }
                };
            }
        }, header ? ClassReader.SKIP_CODE : 0);
    }

    private URL sourceUrl() {
        if (sourceUrl == null) {
            // Computed on first use and reused for every call range of the class.
            sourceUrl = entry().locate(name, sourceFile);
        }
        return sourceUrl;
    }

    @Override
    public String getTypeName() {
        // For example, a/b/C gives La/b/C.
        return "L" + name;
    }

    @Override
    public Collection<ClassInfo> getHierarchy() {
        Collection<ClassInfo> types = cachedHierarchy;
        if (types == null) {
            // The class comes first, then its superclass's hierarchy, then each interface's, depth
            // first. The set keeps the first place of a type reached twice, such as an interface
            // implemented directly and also through the superclass.
            Set<ClassInfo> collected = new LinkedHashSet<>();
            collected.add(this);
            List<String> supertypes = new ArrayList<>();
            if (superName != null) {
                supertypes.add(superName);
            }
            Collections.addAll(supertypes, interfaces);
            for (String supertype : supertypes) {
                ClassNode node = hierarchy.byName(supertype);
                // A supertype outside the scope is left out, and with it any supertypes known only
                // through it.
                if (node != null) {
                    collected.addAll(node.getHierarchy());
                }
            }
            types = collected;
            cachedHierarchy = types;
        }
        return types;
    }

    @Override
    public String getKind() {
        return entry().kind;
    }

    @Override
    public Descriptor getDescriptor() {
        return new Descriptor(name.replace('/', '.'));
    }

    @Override
    public String getSourceFile() {
        return sourceFile;
    }

    @Override
    public Collection<Statement> members() {
        // Members are the methods in class-file order, as an unmodifiable list.
        return getBodyStatements();
    }

    @Override
    public String toString() {
        return name.replace('/', '.');
    }
}
