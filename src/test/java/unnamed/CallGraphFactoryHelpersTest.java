/*
 * Tests CallGraphFactory's static helpers, one group per test. The groups are: classpath manifest
 * writing, line reading, Java and script parsing, boot classpath discovery, recursive listing by
 * pattern, writing and reading streams, the get-or-create map helpers and type filtering, bit
 * counting, and the require and fail checks. file() writes a text file straight into the temp
 * root.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;

public class CallGraphFactoryHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    public void writesClasspathManifestLinesInOrder() throws IOException {
        File hinted = tmp.newFile("hinted-1.0.jar"), other = tmp.newFile("other-2.0.jar"), app = tmp.newFile("app.jar");
        Path manifest = tmp.getRoot().toPath().resolve("manifest.txt");
        // Of the two classpath jars, only the one whose file name is in the hint set is used.
        Set included = CallGraphFactory.writeClasspathManifest(hinted + File.pathSeparator + other, app.getPath(), manifest.toString(), Set.of("hinted-1.0.jar"));
        // The manifest has two fixed primordial lines, an Extension line per hinted jar
        // (other-2.0.jar is left out), then the Application jar. Lines are joined by CRLF, with
        // none after the last.
        assertEquals("Primordial,Java,stdlib,none\r\nPrimordial,Java,jarFile,primordial.jar.model\r\n"
                + "Extension,Java,jarFile," + hinted + "\r\nApplication,Java,jarFile," + app, Files.readString(manifest));
        // The returned set holds the paths actually written: the hinted jar and the application.
        assertEquals(Set.of(hinted.toPath(), app.toPath()), included);
        CallGraphFactory.writeClasspathManifest(hinted.getPath(), tmp.getRoot().getPath(), manifest.toString(), Set.of());
        // A folder as the application gives a binaryDir line. With an empty hint set there is no
        // Extension line, so the model line sits directly before it.
        assertTrue(Files.readString(manifest).endsWith("model\r\nApplication,Java,binaryDir," + tmp.getRoot()));
    }

    @Test
    public void readsLines() throws IOException {
        File f = file("lines.txt", "a\nb\r\nc");
        // Both \n and \r\n end a line, and the last line counts without a terminator.
        assertEquals(List.of("a", "b", "c"), CallGraphFactory.readLines(f.toPath()));
        // A missing file surfaces as ResolveException rather than an I/O exception.
        assertThrows(ResolveException.class, () -> CallGraphFactory.readLines(tmp.getRoot().toPath().resolve("missing")));
    }

    @Test
    public void parsesJavaFile() throws IOException {
        CompilationUnit cu = CallGraphFactory.parseJavaFile(file("A.java", "package p;\n\nclass A { java.util.List<String> l; }\n"));
        TypeDeclaration type = (TypeDeclaration) cu.types().get(0);
        assertEquals("p", cu.getPackage().getName().getFullyQualifiedName());
        assertEquals("A", type.getName().getIdentifier());
        assertEquals(3, cu.getLineNumber(type.getStartPosition()));
    }

    @Test
    public void parseScriptAcceptsAShebangLine() throws IOException {
        AstRoot root = CallGraphFactory.parseScript(file("s.js", "#!/usr/bin/env node\nvar x = 1;\n").getPath());
        assertEquals(1, root.getStatements().size());
        assertEquals(2, ((AstNode) root.getFirstChild()).getLineno());
    }

    @Test
    public void getBootClassPathListsJmodsOrKeepsExistingJarsOfSunBootClassPath() throws IOException {
        // from Java 9 on, the jmods of JAVA_HOME (the build sets it for the tests)
        String base = Paths.get(System.getenv("JAVA_HOME"), "jmods", "java.base.jmod").toString();
        // On a modern JDK the list includes java.base.jmod under JAVA_HOME/jmods.
        assertTrue(Arrays.asList(CallGraphFactory.getBootClassPath()).contains(base));
        String version = System.getProperty("java.specification.version");
        String jar = tmp.newFile("rt.jar").getPath(), jmod = tmp.newFile("base.jmod").getPath();
        // The five entries are an existing jar, a jar that does not exist, a folder, a zip and a
        // jmod.
        String path = String.join(File.pathSeparator, jar, tmp.getRoot() + "/gone.jar", tmp.newFolder("classes").getPath(), tmp.newFile("x.zip").getPath(), jmod);
        System.setProperty("java.specification.version", "1.8");
        try {
            System.setProperty("sun.boot.class.path", path);
            // Reporting version 1.8 makes it read sun.boot.class.path. Only the existing jar and
            // the jmod survive, in their original order; the missing jar, the folder and the zip
            // are dropped.
            assertArrayEquals(new String[] {jar, jmod}, CallGraphFactory.getBootClassPath());
            System.clearProperty("sun.boot.class.path");
            // Under 1.8 with the property absent, it throws instead of returning an empty list.
            assertThrows(IllegalStateException.class, CallGraphFactory::getBootClassPath);
        } finally {
            // System properties are JVM-wide, so both are put back whatever the assertions do.
            System.setProperty("java.specification.version", version);
            System.clearProperty("sun.boot.class.path");
        }
    }

    @Test
    public void listFilesRecursiveMatchesWholePaths() throws IOException {
        File a = tmp.newFile("a.jar"), b = new File(tmp.newFolder("lib"), "b.jar");
        b.createNewFile();
        tmp.newFile("a.jar.txt");
        Pattern jars = Pattern.compile(".*\\.jar");
        // The pattern has to match the whole path, so a.jar.txt is left out; recursion reaches
        // lib/b.jar.
        assertEquals(Set.of(a, b), Set.copyOf(CallGraphFactory.listFilesRecursive(tmp.getRoot(), true, jars)));
        // With recursion off, only the root's own files are listed.
        assertEquals(Set.of(a), Set.copyOf(CallGraphFactory.listFilesRecursive(tmp.getRoot(), false, jars)));
        // A file given as the root yields an empty list, even with a null pattern.
        assertTrue(CallGraphFactory.listFilesRecursive(a, true, null).isEmpty());
    }

    @Test
    public void writeAllOverwritesWithEveryStreamAndReadersReadBackOnlyTheBytesRead() throws IOException {
        byte[] data = new byte[3000];
        new Random(1).nextBytes(data);
        File f = file("data.bin", "x".repeat(5000));
        // The file starts as 5000 bytes of 'x'. The streams supply the first 1000 and the next
        // 2000 data bytes, and writeAll returns the file it wrote.
        try (InputStream in = new FileInputStream(CallGraphFactory.writeAll(f, new ByteArrayInputStream(data, 0, 1000), new ByteArrayInputStream(data, 1000, 2000)))) {
            // Reading back gives exactly the 3000 written bytes, so the old tail is cut off and
            // the streams are written in order.
            assertArrayEquals(data, CallGraphFactory.readFully(in));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("e"));
            out.write("hello".getBytes());
        }
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        in.getNextEntry();
        // readAvailable on an open zip entry returns just that entry's five bytes.
        assertEquals("hello", new String(CallGraphFactory.readAvailable(in)));
    }

    @Test
    public void getOrCreateAndFilterInstances() {
        Map m = new HashMap();
        m.put("s", null);
        // A key holding null is treated as absent, so a new set is made and stored.
        Set s = CallGraphFactory.getOrCreateSet(m, "s");
        assertSame(s, CallGraphFactory.getOrCreateSet(m, "s"));
        // The created list is stored in the map under the key, not just returned.
        assertSame(CallGraphFactory.getOrCreateList(m, "l"), m.get("l"));
        assertSame(CallGraphFactory.getOrCreateMap(m, "m"), CallGraphFactory.getOrCreateMap(m, "m"));
        // A null map is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CallGraphFactory.getOrCreateList(null, "k"));
        List out = new ArrayList();
        // Only the String elements pass, in their original order; the Integer and the Double are
        // skipped.
        Iterator it = CallGraphFactory.filterInstances(List.of("a", 1, "b", 2.0).iterator(), String.class);
        it.forEachRemaining(out::add);
        assertEquals(List.of("a", "b"), out);
    }

    @Test
    public void bitCountAndLog2Size() {
        for (int i : new int[] {0x12345678, -1}) {
            // Compared with Integer.bitCount for a mixed value and for -1, where all 32 bits are
            // set.
            assertEquals(Integer.bitCount(i), CallGraphFactory.bitCount(i));
        }
        assertEquals(12, CallGraphFactory.computeLog2Size());
    }

    @Test
    public void requireAndFailThrowCheckFailure() {
        CallGraphFactory.require(true);
        // require(false) and fail both throw CheckFailure, and fail keeps its message.
        assertThrows(CheckFailure.class, () -> CallGraphFactory.require(false));
        assertEquals("boom", assertThrows(CheckFailure.class, () -> CallGraphFactory.fail("boom")).getMessage());
    }
}
