package unnamed;

import java.util.Map;

/**
 * A holder whose caches CallGraphFactory.trimCachesIfLow clears once it is registered in
 * CallGraphFactory.scopeRef.
 */
public abstract class CacheEntry extends CacheHolder {

    protected CacheEntry(Map primary, Map secondary) {
        super(primary, secondary);
    }
}
