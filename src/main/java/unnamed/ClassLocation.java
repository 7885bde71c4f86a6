/*
 * Pairs a file name with a class name. equals and hashCode use both fields, so it serves as a map
 * key and set element in JarClassMatcher.
 */
package unnamed;

import java.util.Objects;

public final class ClassLocation {
    private String className;
    /**
     * Package-private with no getter; only equals and hashCode read it.
     */
    String fileName;

    public final String getClassName() {
        return this.className;
    }

    public ClassLocation(String fileName, String className) {
        this.className = className;
        this.fileName = fileName;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ClassLocation locator = (ClassLocation)o;
            return Objects.equals(this.className, locator.className) && Objects.equals(this.fileName, locator.fileName);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.className, this.fileName);
    }
}
