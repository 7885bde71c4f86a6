package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The modules a class hierarchy is loaded from, in the order of the scope file.
 */
public final class Scope {
    public final List roots;

    public Scope(List roots) {
        this.roots = roots;
    }

    /**
     * Reads the scope file that CallGraphFactory.writeClasspathManifest writes: lines of
     * kind,language,jarFile|binaryDir,path. The Primordial lines name the JDK, whose classes are
     * not loaded.
     */
    public static Scope read(String scopeFile) throws IOException {
        List<ClassEntry> modules = new ArrayList<>();
        for (String line : CallGraphFactory.readLines(Paths.get(scopeFile))) {
            // The limit of 4 keeps commas inside the path in the last field.
            String[] fields = line.split(",", 4);
            // Lines with fewer than four fields are skipped without an error.
            if (fields.length == 4 && !fields[0].equals("Primordial")) {
                // Only the kind and the path are kept; the language and jarFile|binaryDir fields
                // are dropped.
                modules.add(new ClassEntry(fields[0], new File(fields[3])));
            }
        }
        return new Scope(modules);
    }

    public List getModules() {
        return roots;
    }
}
