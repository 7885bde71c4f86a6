/*
 * A call stage that carries one class hierarchy, fixed when it is built.
 */
package unnamed;

public final class HierarchyStage implements CallStage {
    public final ClassHierarchy hierarchy;

    public HierarchyStage(ClassHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }
}
