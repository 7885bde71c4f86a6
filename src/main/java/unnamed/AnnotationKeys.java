/*
 * Keys for Annotatable.get; ORIGIN is the only key here.
 */
package unnamed;

public enum AnnotationKeys {
    ORIGIN
}
