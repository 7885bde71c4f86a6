/*
 * Looks up a class by name under the default entry scope.
 */
package unnamed;

public final class ClassLookup {
    static ClassInfo lookupClass(ClassHierarchy classHierarchy, String clazzName) {
        return classHierarchy.lookupClass(EntryKey.create(EntryScope.DEFAULT, Atom.of(clazzName)));
    }
}
