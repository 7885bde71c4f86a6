package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test helper: compiles Java sources into class folders and packs folders into jars.
 */
public final class TestJars {

    private TestJars() {
    }

    /**
     * Writes each source (keyed by its path, e.g. "a/App.java") under dir and compiles it there,
     * with debug information, against the given classpath.
     */
    public static File compile(File dir, String classpath, Map<String, String> sources) throws IOException {
        // "-g" keeps line numbers in the class files, which PathFinder2Test depends on; with no
        // classpath, dir itself is searched, so classes already compiled there are found.
        List<String> args = new ArrayList<>(Arrays.asList("-g", "-d", dir.getPath(), "-cp", classpath == null ? dir.getPath() : classpath));
        for (Map.Entry<String, String> source : sources.entrySet()) {
            File file = new File(dir, source.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), source.getValue().getBytes(StandardCharsets.UTF_8));
            args.add(file.getPath());
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Null streams make the compiler use System.in, System.out and System.err; any non-zero
        // result means a compilation error.
        if (compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compilation failed");
        }
        return dir;
    }

    /**
     * The class hierarchy of the application with the extension jars (lib.jar among them), read
     * through a scope file written under dir, as the analysis does.
     */
    public static ClassHierarchy hierarchy(File dir, String extensions, String application) throws IOException {
        String scopeFile = new File(dir, "scope.txt").getPath();
        // lib.jar, the jar every test here builds, is the one name passed in the set.
        CallGraphFactory.writeClasspathManifest(extensions, application, scopeFile, Collections.singleton("lib.jar"));
        return new ClassHierarchy(CallGraphFactory.createScope(Scope.read(scopeFile)));
    }

    /**
     * Packs the files of dir whose names end with one of the suffixes into a zip file.
     */
    public static File zip(File dir, File target, String... suffixes) throws IOException {
        // The target file is created before the walk starts, so when it lies inside dir it is
        // walked too; the suffixes must then exclude it, as ".class" does for lib.jar.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
             Stream<Path> walk = Files.walk(dir.toPath())) {
            // Sorted, so the entry order does not depend on the file system.
            for (Path path : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // Entry names use "/" whatever the platform separator.
                String name = dir.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                // With no suffixes nothing is packed; an empty suffix packs everything.
                if (Arrays.stream(suffixes).anyMatch(name::endsWith)) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(Files.readAllBytes(path));
                    out.closeEntry();
                }
            }
        }
        return target;
    }
}
