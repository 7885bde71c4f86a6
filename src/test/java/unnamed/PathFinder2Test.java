package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

public class PathFinder2Test {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File appSource;
    private static File libSource;
    /**
     * Built once by buildGraph and shared by every test, which only reads it.
     */
    private static CallGraph graph;

    /**
     * app.App.main calls lib.Lib.run (line 8 of App.java) and lib.Lib.other (line 9); run (lines
     * 4-6 of Lib.java) calls helper on line 5; other spans lines 12-14. Each source lies beside its
     * class, the library's also under the folder of lib.jar, whose name holds a space.
     */
    @BeforeClass
    public static void buildGraph() throws Exception {
        // The space in the folder name makes the jar and source paths that reach the hierarchy and
        // the path search hold a space.
        File libDir = tmp.newFolder("lib dir");
        File appDir = tmp.newFolder("app");
        // The tests name lines of this text, e.g. 4 to 6 for run, so adding or removing a line
        // here moves every expected line.
        TestJars.compile(libDir, null, Collections.singletonMap("lib/Lib.java", String.join("\n",
            "package lib;",
            "",
            "public class Lib {",
            "    public void run(int n) {",
            "        helper();",
            "    }",
            "",
            "    void helper() {",
            "        System.out.println(\"helper\");",
            "    }",
            "",
            "    public void other() {",
            "        System.out.println(\"other\");",
            "    }",
            "}")));
        // Only classes go into lib.jar; Lib.java stays in the folder beside it.
        File libJar = TestJars.zip(libDir, new File(libDir, "lib.jar"), ".class");
        TestJars.compile(appDir, libJar.getPath(), Collections.singletonMap("app/App.java", String.join("\n",
            "package app;",
            "",
            "import lib.Lib;",
            "",
            "public class App {",
            "    public static void main(String[] args) {",
            "        Lib lib = new Lib();",
            "        lib.run(1);",
            "        lib.other();",
            "    }",
            "}")));
        appSource = new File(appDir, "app/App.java");
        libSource = new File(libDir, "lib/Lib.java");

        // scope.txt is written at the root of tmp, with lib.jar as the extension and the class
        // folder of app as the application.
        graph = new CallGraph(TestJars.hierarchy(tmp.getRoot(), libJar.getPath(), appDir.getPath()));
    }

    private static List findPaths(LineNumberElement real) throws Exception {
        LineNumberElement target = new LineNumberElement(appSource, 8, 8, Collections.emptySet());
        return new PathFinder2(target, real, graph).findPaths();
    }

    @Test
    public void findsPathFromTheCallInMainToTheCallInTheLibraryMethod() throws Exception {
        List paths = findPaths(new LineNumberElement(libSource, 4, 6, Collections.emptySet()));

        assertEquals(1, paths.size());
        assertEquals("[Node: lib.Lib.run(I)V, Node: lib.Lib.helper()V]", paths.get(0).toString());
        // Only the declaration line of run: the call on line 5 is outside the lines, but in the
        // declaration that encloses them.
        assertEquals(paths, findPaths(new LineNumberElement(libSource, 4, 4, Collections.emptySet())));
    }

    @Test
    public void elementInAnotherMethodGivesNoPath() throws Exception {
        // other is reached from main, but not through the call on line 8.
        List paths = findPaths(new LineNumberElement(libSource, 12, 14, Collections.emptySet()));

        assertEquals(0, paths.size());
    }

    @Test
    public void elementNameMatchesThroughTheNodeText() throws Exception {
        // The lines are those of other; the name, followed by ")", is found in the node text
        // "Node: lib.Lib.helper()V", and a name after it that matches nothing keeps the match.
        Set names = new LinkedHashSet<>(List.of("lib.Lib.helper(", "nomatch"));
        List paths = findPaths(new LineNumberElement(libSource, 12, 14, names));

        assertEquals(1, paths.size());
        assertEquals("[Node: lib.Lib.run(I)V, Node: lib.Lib.helper()V]", paths.get(0).toString());
    }
}
