/*
 * Mutable set of class names, filled per jar before call-graph extraction.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ClassNameFilter {
    public Set<String> classNames = new HashSet<>();

}
