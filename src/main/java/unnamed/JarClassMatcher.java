/*
 * For each class file in a jar, finds a matching class in the ClassHierarchy. Each requested
 * ClassLocation whose class name appears among that class's hierarchy names is mapped to a
 * ClassLocation of the found class's jar file name and the scanned class name. Locations with no
 * match never get a key.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public final class JarClassMatcher {

    private final ClassHierarchy classHierarchy;

    public JarClassMatcher(ClassHierarchy classHierarchy) {
        this.classHierarchy = classHierarchy;
    }

    public final Map findMatchingClasses(String jarPath, Collection classLocations) throws IOException {
        Map matches = new HashMap();


        try (JarFile jarFile = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;

                }

                // E.g. com/x/A.class becomes com.x.A.
                String className = entry.getName().substring(0, entry.getName().length() - 6);
                className = className.replace("/", ".");

                ClassInfo clazz;
                // Concatenating null yields the text null, so com.x.A is first looked up as
                // com.x.A$null.
                if ((clazz = ClassLookup.lookupClass(classHierarchy,
                        className + "$"+ null)) == null) {
                    List split = Arrays.stream(className.split("\\.")).collect(Collectors.toList());
                    String rootClazz = null;
                    // E.g. com.x.Outer.Inner, whose second-to-last part starts upper-case, becomes
                    // com.x.Outer$Inner. It is tried with .null appended, then as is.
                    if (split.size() > 2){
                        String parent = (String)split.get(split.size() - 2);
                        if (!StringUtils.isEmpty(parent)
                                && Character.isUpperCase(parent.charAt(0))) {
                            String nestedName = (String)split.get(split.size() - 1);
                            split.remove(split.size() - 1);
                            rootClazz = String.join(".", split) + "$" + nestedName;
                        }
                    }

                    if (rootClazz != null && (clazz  = classHierarchy.lookupClass(EntryKey.create(EntryScope.DEFAULT, Atom.of(rootClazz + "." + null)))) == null) {
                        clazz = classHierarchy.lookupClass(EntryKey.create(EntryScope.DEFAULT, Atom.of(rootClazz)));
                    }
                }

                // If the earlier lookups all failed, the plain dotted name is tried.
                if (clazz == null){
                    clazz =  ClassLookup.lookupClass(classHierarchy,
                            className);
                }

                // Last fallback looks up everything before the last dot, e.g. com.x for com.x.A.
                if (clazz == null && className.contains(".")){
                    String packageName = className.substring(0, className.lastIndexOf("."));
                    clazz = classHierarchy.lookupClass(EntryKey.create(EntryScope.DEFAULT, Atom.of(packageName)));
                }

                for (Iterator iterator = classLocations.iterator(); iterator.hasNext(); ){
                    ClassLocation loc = (ClassLocation)iterator.next();
                    Set hierarchyClasses;
                    // The hierarchy name set is rebuilt for every location, and it must be
                    // non-empty to match.
                    if (clazz != null && (hierarchyClasses = clazz.getHierarchy().stream().map(this::classNameOf).collect(Collectors.toSet())).size() > 0) {
                        if (hierarchyClasses.contains(loc.getClassName())) {
                            // The first match for a location creates its set; later matches add to
                            // it.
                            matches.putIfAbsent(loc, new HashSet());
                            // The file name comes from the first module of the found class's
                            // loader reference, not from jarPath.
                            String jarFileName = ((ClassEntry)((ClassNode)clazz).loader.reference.getModules().iterator().next()).module.jarFile.getName();
                            ((Set)matches.get(loc)).add(new ClassLocation(jarFileName, className));
                        }
                    }
                }
            }
        }

        return matches;
    }

    /**
     * E.g. Lcom/x/A becomes com.x.A: slashes become dots and a leading L is dropped.
     */
    private String classNameOf(ClassInfo clazz) {
        String classType = clazz.getTypeName().toString().replace("/", ".");
        if (classType.startsWith("L")) {
            classType = classType.substring(1);
        }

        return classType;
    }
}
