package unnamed;

/**
 * Knows the method something comes from.
 */
public interface OriginHolder {

    /**
     * Gives the origin as a ClassInfo, the type MethodStatement implements.
     */
    ClassInfo origin();
}
