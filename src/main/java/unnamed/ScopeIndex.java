package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where each class of a scope is: the first module that holds it.
 */
public final class ScopeIndex {
    final Map<String, ClassEntry> entries = new LinkedHashMap<>();

    public ScopeIndex(List roots) {
        for (Object root : roots) {
            for (String name : ((ClassEntry) root).classNames()) {
                // putIfAbsent keeps the first module for a name, so earlier roots shadow later
                // ones.
                entries.putIfAbsent(name, (ClassEntry) root);
            }
        }
    }
}
