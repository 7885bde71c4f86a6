/*
 * Scopes an EntryKey can have; DEFAULT is the only value, and keys compare it by identity.
 */
package unnamed;

public enum EntryScope {
    DEFAULT
}
