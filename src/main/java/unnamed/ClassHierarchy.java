package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The classes of a scope, read from their class files, with their supertypes and subtypes.
 */
public final class ClassHierarchy implements Iterable<ClassInfo> {
    private final Map<String, ClassNode> classes = new LinkedHashMap<>();
    private Map<ClassInfo, List<ClassNode>> subtypes;
    // Kept so the loader registered in scopeRef lives as long as the hierarchy.
    private final ScopeLoader loader;

    public ClassHierarchy(ScopeLoader loader) {
        this.loader = loader;
        for (String name : loader.classNames()) {
            // Every class is read now, header only; method bodies are read when first asked for.
            classes.put(name, new ClassNode(this, loader.loaderOf(name), name));
        }
        // Static weak references: the latest hierarchy replaces an earlier one, and they keep
        // neither alive.
        CallGraphFactory.graphRef = new WeakReference(this);
        CallGraphFactory.scopeRef = new WeakReference(loader);
    }

    /**
     * Finds a class by its dotted name (a.b.C, nested a.b.C$D); null when absent.
     */
    public ClassInfo lookupClass(EntryKey key) {
        // E.g. a.b.C$D is looked up as a/b/C$D.
        return byName(key.target.name().replace('.', '/'));
    }

    ClassNode byName(String internalName) {
        return classes.get(internalName);
    }

    /**
     * The methods a call can run: the declared method or the one inherited from a supertype and,
     * for a virtual or interface call, the methods of subtypes that override it. A call into a
     * class outside the scope runs none.
     */
    Collection<MethodStatement> resolve(CallInstruction call) {
        Set<MethodStatement> targets = new LinkedHashSet<>();
        // targetClass is an internal name, the same form as the keys.
        ClassNode declared = classes.get(call.targetClass);
        if (declared == null) {
            return targets;
        }
        // The hierarchy starts with the class itself, then its superclasses, then interfaces, so
        // the first match is the nearest declaration.
        for (ClassInfo type : declared.getHierarchy()) {
            MethodStatement method = ((ClassNode) type).findMethod(call.targetName, call.targetDescriptor);
            if (method != null) {
                targets.add(method);
                break;
            }
        }
        // Only virtual and interface calls look at subtypes; static and special calls keep the one
        // target.
        if (call instanceof DispatchInstruction) {
            for (ClassNode subtype : subtypesOf(declared)) {
                MethodStatement method = subtype.findMethod(call.targetName, call.targetDescriptor);
                if (method != null) {
                    targets.add(method);
                }
            }
        }
        return targets;
    }

    private List<ClassNode> subtypesOf(ClassNode type) {
        // Built once over all classes on first use and kept; resetCaches does not clear it.
        if (subtypes == null) {
            subtypes = new HashMap<>();
            for (ClassNode node : classes.values()) {
                for (ClassInfo supertype : node.getHierarchy()) {
                    // getHierarchy includes the class itself, which is not its own subtype.
                    if (supertype != node) {
                        subtypes.computeIfAbsent(supertype, key -> new ArrayList<>()).add(node);
                    }
                }
            }
        }
        // A class with no subtype in the scope gets an empty list.
        return subtypes.getOrDefault(type, Collections.emptyList());
    }

    @Override
    public Iterator<ClassInfo> iterator() {
        return Collections.<ClassInfo>unmodifiableCollection(classes.values()).iterator();
    }
}
