/*
 * Compiles two small jars from source and builds a class hierarchy and call graph for them once
 * per test class. The library has an interface, an implementation that calls Parser.parse, an
 * unused method, a subclass pair and a nested class; the application calls handle through the
 * interface. Each trace test runs analyzeVulnerability on one library method and reads its result
 * as JSON. The tests check for a trace from main through the dispatch for the reached method, none
 * for the unused one, subclass matching and nested-class lookup. build is static so
 * EngineCallsTest can reuse it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public class CallGraphTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * These statics are set by build and also read by EngineCallsTest.
     */
    static File libJar;
    static ClassHierarchy hierarchy;
    static CallGraph graph;

    @BeforeClass
    public static void setUp() throws Exception {
        build(tmp.getRoot());
    }

    /**
     * Builds the application and library jars of these tests under root, and their call graph.
     */
    static void build(File root) throws Exception {
        Map<String, String> lib = new LinkedHashMap<>();
        lib.put("lib/Service.java", "package lib;\npublic interface Service {\n    void handle();\n}\n");
        lib.put("lib/DefaultService.java", "package lib;\npublic class DefaultService implements Service {\n    public void handle() {\n        new Parser().parse(\"x\");\n    }\n}\n");
        lib.put("lib/Parser.java", "package lib;\npublic class Parser {\n    public void parse(String s) {\n    }\n    public void unused() {\n    }\n}\n");
        lib.put("lib/Base.java", "package lib;\npublic class Base {\n}\n");
        lib.put("lib/Impl.java", "package lib;\npublic class Impl extends Base {\n}\n");
        lib.put("lib/Outer.java", "package lib;\npublic class Outer {\n    public static class Inner {\n    }\n}\n");
        // The library is compiled with no classpath, and its jar keeps only .class entries.
        File libDir = TestJars.compile(new File(root, "lib"), null, lib);
        libJar = TestJars.zip(libDir, new File(root, "lib.jar"), ".class");
        // The application is compiled against the library jar, so lib.Service and
        // lib.DefaultService resolve.
        File appDir = TestJars.compile(new File(root, "app"), libJar.getPath(), Collections.singletonMap("app/Main.java",
                "package app;\npublic class Main {\n    public static void main(String[] args) {\n        lib.Service service = new lib.DefaultService();\n        service.handle();\n    }\n}\n"));
        File appJar = TestJars.zip(appDir, new File(root, "app.jar"), ".class");
        // The hierarchy covers both jars, with the library given first.
        hierarchy = TestJars.hierarchy(root, libJar.getPath(), appJar.getPath());
        graph = new CallGraph(hierarchy);
    }

    private static JsonArray traces(String element) {
        // The vulnerability is keyed by sha "sha" and the name "lib", and carries one element for
        // the method under test.
        AnalysisLibVulnerableElement vulnerability = new AnalysisLibVulnerableElement("sha", "lib");
        vulnerability.setVulnerability("CVE-1");
        vulnerability.addElement(new VulnerableElement(element, null));
        Object result = CallGraphFactory.analyzeVulnerability(graph, vulnerability, LoggerQueueSingleton.getInstance());
        JsonObject results = new Gson().toJsonTree(result).getAsJsonObject().getAsJsonObject("results");
        // Traces are read from results.sha[0].vulnerableTraces. When results has no entry for the
        // sha, an empty array is returned, so an unreached method reads as zero traces.
        return results.has("sha") ? results.getAsJsonArray("sha").get(0).getAsJsonObject().getAsJsonArray("vulnerableTraces") : new JsonArray();
    }

    @Test
    public void reachedElementGivesTraceFromApplicationThroughDispatch() {
        JsonArray traces = traces("lib.Parser.parse");
        assertEquals(1, traces.size());
        JsonArray frames = traces.get(0).getAsJsonObject().getAsJsonArray("invocations");
        // Two frames: the application's main and the library's handle. The vulnerable parse itself
        // is not a frame.
        assertEquals(2, frames.size());
        JsonObject app = frames.get(0).getAsJsonObject();
        assertEquals("application", app.get("stackType").getAsString());
        assertTrue(app.get("method").getAsString().startsWith("app.Main.main([Ljava.lang.String)V:"));
        assertEquals("Main.java", app.get("fileName").getAsString());
        assertEquals(5, app.get("line").getAsInt());
        JsonObject library = frames.get(1).getAsJsonObject();
        assertEquals("library", library.get("stackType").getAsString());
        // A library frame's method string has the descriptor, a colon, then the jar's path.
        assertTrue(library.get("method").getAsString().startsWith("lib.DefaultService.handle()V:" + libJar.getPath()));
        assertEquals(4, library.get("line").getAsInt());
    }

    @Test
    public void unreachedElementGivesNoTrace() {
        assertEquals(0, traces("lib.Parser.unused").size());
    }

    @Test
    public void lookupsFindSubclassesAndNestedClasses() throws Exception {
        // The request names the jar as "lib.jar", and the results are keyed by that same
        // ClassLocation.
        Map matches = new JarClassMatcher(hierarchy).findMatchingClasses(libJar.getPath(), Collections.singletonList(new ClassLocation("lib.jar", "lib.Base")));
        // The matches carry the full jar path and include Impl, a subclass of Base, next to Base
        // itself.
        assertEquals(new HashSet<>(java.util.Arrays.asList(new ClassLocation(libJar.getPath(), "lib.Base"), new ClassLocation(libJar.getPath(), "lib.Impl"))),
                matches.get(new ClassLocation("lib.jar", "lib.Base")));
        // A nested class is found by its binary name with '$'.
        assertNotNull(ClassLookup.lookupClass(hierarchy, "lib.Outer$Inner"));
        // An unknown class gives null, not an exception.
        assertEquals(null, ClassLookup.lookupClass(hierarchy, "lib.Missing"));
    }
}
