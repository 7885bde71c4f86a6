/*
 * Tests the merge strategy that CallGraphFactory.newArchive builds for an ear. ear compiles three
 * one-class packages and nests them as classes and jars inside a war and an ear. merger builds the
 * strategy over a fresh output folder with a ClassNameFilter holding the given names. merge's
 * result pair holds the folder the classes were copied into, whose files are compared with the
 * expected class paths. A file that is not a zip makes merge throw ResolveException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WarJarClassMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An ear holding app.war (WEB-INF/classes/a/A.class, WEB-INF/lib/c.jar) and b.jar (b/B.class).
     */
    private File ear() throws Exception {
        File war = tmp.newFolder("war");
        File lib = tmp.newFolder("lib");
        File modules = tmp.newFolder("modules");
        // Compiling into WEB-INF/classes puts a/A.class at WEB-INF/classes/a/A.class inside the
        // war.
        TestJars.compile(new File(war, "WEB-INF/classes"), null, Collections.singletonMap("a/A.java", "package a; public class A {}"));
        TestJars.compile(lib, null, Collections.singletonMap("c/C.java", "package c; public class C {}"));
        TestJars.compile(tmp.newFolder("jar"), null, Collections.singletonMap("b/B.java", "package b; public class B {}"));
        // c.jar is written into the war folder before the war is zipped, so it ends up nested
        // inside app.war.
        new File(war, "WEB-INF/lib").mkdirs();
        TestJars.zip(lib, new File(war, "WEB-INF/lib/c.jar"), ".class");
        // The suffixes keep the class file and the nested jar and drop the .java sources written
        // next to them.
        TestJars.zip(war, new File(modules, "app.war"), ".class", ".jar");
        // Same folder that newFolder("jar") created above.
        TestJars.zip(new File(tmp.getRoot(), "jar"), new File(modules, "b.jar"), ".class");
        return TestJars.zip(modules, new File(tmp.getRoot(), "app.ear"), ".war", ".jar");
    }

    /**
     * Slash-separated relative paths, so expectations compare the same on any platform.
     */
    private static Set classes(Path dir) throws Exception {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace(File.separatorChar, '/')).collect(Collectors.toSet());
        }
    }

    private static MergeStrategy merger(File ear, File dir, String... names) {
        ClassNameFilter filter = new ClassNameFilter();
        // Names are dotted class names such as b.B.
        filter.classNames.addAll(Arrays.asList(names));
        return CallGraphFactory.newArchive(ear, dir.toPath(), filter, false, null);
    }

    @Test
    public void mergesWarAndJarClassesOfTheEar() throws Exception {
        File ear = ear();
        Map empty = Collections.emptyMap();

        Pair all = merger(ear, tmp.newFolder("all")).merge(empty);
        assertEquals(true, all.second);
        // With no names, both the war's WEB-INF/classes (prefix removed) and the ear's top-level
        // b.jar are merged. c/C.class, in the jar nested under WEB-INF/lib, is not.
        assertEquals(new HashSet<>(Arrays.asList("a/A.class", "b/B.class")), classes((Path) all.first));

        Pair filtered = merger(ear, tmp.newFolder("filtered"), "b.B").merge(empty);
        // Naming b.B keeps only its class file.
        assertEquals(Collections.singleton("b/B.class"), classes((Path) filtered.first));
    }

    @Test
    public void unreadableEarEndsInResolveException() throws Exception {
        File garbage = tmp.newFile("garbage.ear");
        Files.write(garbage.toPath(), "not a zip".getBytes());
        MergeStrategy merger = merger(garbage, tmp.newFolder());
        // Building the merger on the garbage file succeeds. Only merge fails, with
        // ResolveException.
        assertThrows(ResolveException.class, () -> merger.merge(Collections.emptyMap()));
    }
}
