/*
 * Tests ReflectionGraphAnalyzer on jdeps class graphs of a small application jar and a library jar
 * compiled into a temporary folder. build compiles lib.Base, its subclass lib.Impl and an app
 * class, packs two jars and runs jdeps in-process to write dot files into dots. analyzer scans
 * those files into a DotGraphStore and passes it to the analyzer with the class path, a jdeps
 * executable and optionally a class hierarchy. The tests check run's result, the reflecting
 * classes found, the subclass links added and how the dot files change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ObjectArrays;

import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReflectionGraphAnalyzerTest {
    /**
     * jdeps of the running JDK; failingJdepsIsReported swaps in bin/java from the same folder.
     */
    private static final File JDEPS = new File(System.getProperty("java.home"), "bin/jdeps");
    /**
     * Reflects on a class named at run time. The cast to lib.Base gives a.A a class-level
     * dependency on lib.Base in jdeps' graph, next to its dependencies on the reflection API.
     */
    private static final String REFLECTIVE_APP = "package a; public class A { public Object call(String name) throws Exception {"
            + " Class<?> c = Class.forName(name); lib.Base b = (lib.Base) c.getDeclaredConstructor().newInstance();"
            + " return c.getMethod(\"name\").invoke(b); } }";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appJar;
    private File libJar;
    private File dots;

    // app.jar from the given source, lib.jar with lib.Base and lib.Impl, and jdeps' graphs of both in dots
    private void build(String app) throws IOException {
        build(app, true);
    }

    // without libGraph, lib.jar is only on the class path of jdeps and gets no graph
    private void build(String app, boolean libGraph) throws IOException {
        Map<String, String> lib = new HashMap<>();
        lib.put("lib/Base.java", "package lib; public class Base { public String name() { return \"base\"; } }");
        lib.put("lib/Impl.java", "package lib; public class Impl extends Base { }");
        File libDir = TestJars.compile(tmp.newFolder("lib"), null, lib);
        libJar = TestJars.zip(libDir, new File(tmp.getRoot(), "lib.jar"), ".class");
        File appDir = TestJars.compile(tmp.newFolder("app"), libDir.getPath(), Collections.singletonMap("a/A.java", app));
        appJar = TestJars.zip(appDir, new File(tmp.getRoot(), "app.jar"), ".class");
        dots = tmp.newFolder("dots");
        String[] jars = libGraph ? new String[]{appJar.getPath(), libJar.getPath()} : new String[]{"-cp", libJar.getPath(), appJar.getPath()};
        // Runs jdeps inside this JVM through ToolProvider. It writes one dot file per input jar
        // plus summary.dot into dots. With -verbose:class the nodes are classes, giving edges such
        // as "a.A" -> "lib.Base".
        java.util.spi.ToolProvider.findFirst("jdeps").get().run(System.out, System.err, ObjectArrays.concat(new String[]{"-verbose:class", "-dotoutput", dots.getPath()}, jars, String.class));
    }

    private ReflectionGraphAnalyzer analyzer(File jdeps, boolean withHierarchy) throws IOException {
        // Full paths of both jars joined by the platform separator, e.g. ".../app.jar:.../lib.jar"
        // on Unix. The same string goes to the hierarchy and to the analyzer.
        String classpath = appJar + File.pathSeparator + libJar;
        ClassHierarchy hierarchy = null;
        // The two tests that expect no reflection pass false and leave hierarchy null. The others
        // build it from a scope file written under the temporary root.
        if (withHierarchy) {
            hierarchy = TestJars.hierarchy(tmp.getRoot(), classpath, appJar.getPath());
        }
        DotGraphStore store = new DotGraphStore();
        // Set by hand with a trailing separator so it works as a folder prefix for dot file names.
        // scanDirectory then fills the store from the graphs in that folder.
        store.dotSource = dots.getPath() + File.separator;
        DotGraphScanner.scanDirectory(dots.getPath(), store);
        return new ReflectionGraphAnalyzer(dots.getPath(), classpath, "app.jar", appJar.getPath(), jdeps, hierarchy, store);
    }

    private String read(String dotFile) throws IOException {
        return FileUtils.readFileToString(new File(dots, dotFile), StandardCharsets.UTF_8.name());
    }

    @Test
    public void linksSubclassesOfReflectionTargets() throws Exception {
        build(REFLECTIVE_APP);
        ReflectionGraphAnalyzer analyzer = analyzer(JDEPS, true);
        assertFalse(analyzer.run());
        // lib.Base and lib.Impl call no reflection API, so only the app class a.A is reported.
        assertEquals(Collections.singleton("a.A"), analyzer.reflectionNodes);
        assertTrue(((Set) analyzer.classDependencies.get("lib.Base")).contains("lib.Impl"));
        // The link to the subclass is written back into the library's graph as an edge from the
        // cast target lib.Base to lib.Impl.
        assertTrue(read("lib.jar.dot").contains("\"lib.Base\" -> \"lib.Impl\""));
        // Checks that no compound_reflection_jar.dot is in dots after run returns.
        assertFalse(new File(dots, "compound_reflection_jar.dot").exists());
        // the second jdeps run must not replace the summary of app.jar and lib.jar
        assertTrue(read("summary.dot").contains("\"a\""));
    }

    @Test
    public void reflectionTargetInAJarWithoutGraph() throws Exception {
        // lib.jar has no dot file in this test, so the lib.Base to lib.Impl link below cannot come
        // from a library graph.
        build(REFLECTIVE_APP, false);
        ReflectionGraphAnalyzer analyzer = analyzer(JDEPS, true);
        assertFalse(analyzer.run());
        assertTrue(((Set) analyzer.classDependencies.get("lib.Base")).contains("lib.Impl"));
    }

    @Test
    public void graphWithoutReflectionChangesNothing() throws Exception {
        build("package a; public class A { public String call() { return new lib.Base().name(); } }");
        // Parsing and re-rendering both graphs gives text that changes only if run adds or removes
        // nodes or edges, not because of the files' own layout.
        String before = Parser.read(new File(dots, "app.jar.dot")).toString() + Parser.read(new File(dots, "lib.jar.dot"));
        ReflectionGraphAnalyzer analyzer = analyzer(JDEPS, false);
        assertFalse(analyzer.run());
        assertTrue(analyzer.reflectionNodes.isEmpty());
        assertTrue(analyzer.classDependencies.isEmpty());
        assertEquals(before, Parser.read(new File(dots, "app.jar.dot")).toString() + Parser.read(new File(dots, "lib.jar.dot")));
        assertFalse(new File(dots, "compound_reflection_jar").exists());
    }

    @Test
    public void reflectionOnJdkClassesOnlyIsNotReported() throws Exception {
        // The only reflection targets java.lang.String, a JDK class, so nothing is recorded.
        build("package a; public class A { public Object call() throws Exception { return String.class.getMethod(\"length\").invoke(\"x\"); } }");
        ReflectionGraphAnalyzer analyzer = analyzer(JDEPS, false);
        assertFalse(analyzer.run());
        assertTrue(analyzer.reflectionNodes.isEmpty());
        assertTrue(analyzer.classDependencies.isEmpty());
    }

    @Test
    public void failingJdepsIsReported() throws Exception {
        // Same input as linksSubclassesOfReflectionTargets, so the only difference is the
        // executable, and the true result comes from its failure.
        build(REFLECTIVE_APP);
        // java rejects the jdeps options and exits with 1
        assertTrue(analyzer(new File(System.getProperty("java.home"), "bin/java"), true).run());
    }
}
