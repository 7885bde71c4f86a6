/*
 * Gives the analysis access to one module's classes, whether packed in a jar or laid out in a
 * class folder. classNames lists internal names, read returns a class file's bytes, and locate
 * finds the source file beside the classes or falls back to the class file. A jar is opened once
 * in the constructor and kept in module; a null jarFile marks a folder, and each method branches
 * on it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One module of a scope, a line of the scope file: its kind (Application or Extension) and the
 * jar file or class folder that holds its classes.
 */
public final class ClassEntry {
    public final String kind;
    public final Module module;

    ClassEntry(String kind, File file) throws IOException {
        this.kind = kind;
        // isFile picks the form: a plain file is opened as a jar, and anything else is treated as
        // a folder.
        this.module = new Module(file, file.isFile() ? new JarFile(file) : null);
    }

    /**
     * The internal names of the classes the module holds.
     */
    List<String> classNames() {
        List<String> names = new ArrayList<>();
        if (module.jarFile != null) {
            for (JarEntry entry : Collections.list(module.jarFile.entries())) {
                addClassName(names, entry.getName());
            }
            return names;
        }
        Path root = module.file.toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path path : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Paths are made relative to the root and given '/' separators so they match jar
                // entry names; on Windows, a\b\C.class becomes a/b/C.class before the suffix is
                // cut.
                addClassName(names, root.relativize(path).toString().replace(File.separatorChar, '/'));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    private static void addClassName(List<String> names, String entryName) {
        if (entryName.endsWith(".class") && !entryName.startsWith("META-INF/") && !entryName.endsWith("module-info.class")) {
            // Six is the length of .class, so a/b/C.class gives a/b/C.
            names.add(entryName.substring(0, entryName.length() - 6));
        }
    }

    byte[] read(String className) {
        try {
            if (module.jarFile == null) {
                return Files.readAllBytes(new File(module.file, className + ".class").toPath());
            }
            try (InputStream in = module.jarFile.getInputStream(module.jarFile.getEntry(className + ".class"))) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The source file of a class when it lies under the module's folder (a class folder, or the
     * folder of a jar) with the package path; else the class file itself.
     */
    URL locate(String className, String sourceFile) {
        // For a jar, the source is looked for in the folder that holds the jar file.
        File base = module.jarFile == null ? module.file : module.file.getAbsoluteFile().getParentFile();
        int slash = className.lastIndexOf('/');
        try {
            if (sourceFile != null) {
                File source = new File(base, className.substring(0, slash + 1) + sourceFile);
                if (source.isFile()) {
                    return source.toURI().toURL();
                }
            }
            if (module.jarFile == null) {
                return new File(module.file, className + ".class").toURI().toURL();
            }
            // A jar URL names the entry inside the jar after !/.
            return new URL("jar:" + module.file.toURI() + "!/" + className + ".class");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return kind + "," + module.file;
    }

    public static final class Module {
        public final File file;
        public final JarFile jarFile;

        Module(File file, JarFile jarFile) {
            this.file = file;
            this.jarFile = jarFile;
        }
    }
}
