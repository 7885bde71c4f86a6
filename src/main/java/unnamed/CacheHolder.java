package unnamed;

import java.util.Map;

/**
 * Holds two caches that may be cleared at any time to free memory.
 */
public class CacheHolder {
    public final State state;

    public CacheHolder(Map primary, Map secondary) {
        // The maps are kept as given, so clearing them through state clears the caller's maps too.
        this.state = new State(primary, secondary);
    }

    public static final class State {
        public final Map primary;
        public final Map secondary;

        State(Map primary, Map secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }
}
