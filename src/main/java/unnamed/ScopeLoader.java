package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the classes of a scope. Its primary cache holds class file bytes by internal name, its
 * secondary cache the loaders of the single modules, which the classes keep as their loader. A
 * module's loader shares the scope's index and reads only the classes of its module.
 */
public final class ScopeLoader extends CacheEntry {
    public final Scope reference;
    private final ScopeIndex index;

    public ScopeLoader(Scope reference, ScopeIndex index, ConcurrentHashMap cache) {
        super(cache, new ConcurrentHashMap());
        this.reference = reference;
        this.index = index;
    }

    Collection<String> classNames() {
        return index.entries.keySet();
    }

    byte[] bytes(String className) {
        // Bytes are read once per name and shared by all module loaders; a name not in the index
        // throws a NullPointerException.
        return (byte[]) state.primary.computeIfAbsent(className, name -> index.entries.get(name).read((String) name));
    }

    ScopeLoader loaderOf(String className) {
        ClassEntry module = index.entries.get(className);
        // One loader per module, made on first ask; it shares this index and this byte cache.
        return (ScopeLoader) state.secondary.computeIfAbsent(module, key -> {
            // The module's scope holds only that one module.
            Scope moduleScope = new Scope(Collections.singletonList(module));
            return new ScopeLoader(moduleScope, index, (ConcurrentHashMap) state.primary);
        });
    }
}
