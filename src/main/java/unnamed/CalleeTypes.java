/*
 * CalleeType values; UNKNOWN is the only kind defined here.
 */
package unnamed;

public enum CalleeTypes implements CalleeType {
    UNKNOWN
}
