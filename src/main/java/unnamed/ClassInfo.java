package unnamed;

import java.util.Collection;

/**
 * A class, or a method of a class, as the analysis sees it.
 */
public interface ClassInfo {

    /**
     * The type descriptor without its ';', e.g. La/b/C.
     */
    String getTypeName();

    /**
     * The class and all its supertypes that the hierarchy knows.
     */
    Collection<ClassInfo> getHierarchy();

    /**
     * The kind of the module it was loaded from, as in the scope file: Application or Extension.
     */
    String getKind();

    Descriptor getDescriptor();

    String getSourceFile();

    /**
     * For a class, its methods.
     */
    Collection<Statement> members();

    final class Descriptor {
        public final String signature;

        public Descriptor(String signature) {
            this.signature = signature;
        }

        @Override
        public String toString() {
            return signature;
        }
    }
}
