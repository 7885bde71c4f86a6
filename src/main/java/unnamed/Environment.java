/*
 * Environments a run can name; TESTING is the only value.
 */
package unnamed;

public enum Environment {
    TESTING
}
