package unnamed;

/**
 * Something that carries annotations by key; an absent key gives null.
 */
public interface Annotatable {

    Object get(Object key);
}
