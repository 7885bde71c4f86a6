package unnamed;

import java.util.Objects;

/**
 * The key a class is looked up by: a scope and the dotted class name.
 */
public final class EntryKey {
    public final EntryScope scope;
    public final Atom target;

    private EntryKey(EntryScope scope, Atom target) {
        this.scope = scope;
        this.target = target;
    }

    public static EntryKey create(EntryScope scope, Atom target) {
        return new EntryKey(scope, target);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntryKey)) {
            return false;
        }
        EntryKey other = (EntryKey) o;
        // Enum scopes compare by identity; the target compares with equals and may be null.
        return scope == other.scope && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys meet in hash maps.
        return Objects.hash(scope, target);
    }
}
