/*
 * Tests how CallGraphFactory.newArchive turns a root into a folder of classes. A class folder
 * passes through with false as the Pair's second element. A jar is unpacked with BOOT-INF/classes
 * flattened into it. A war yields its WEB-INF/classes folder, and a class-name filter limits what
 * is taken from a war. A script file is refused with EUA170 logged. merge builds the archive with
 * a null filter and a fresh work folder; archive zips a folder whose files each hold their own
 * name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ArchiveResolverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Pair merge(File root) throws IOException {
        // merge is given an empty map of scannables.
        return CallGraphFactory.newArchive(root, tmp.newFolder("work").toPath(), null, false, null).merge(Collections.emptyMap());
    }

    /**
     * Each entry becomes a file whose content is its own name; TestJars.zip is called with an
     * empty suffix.
     */
    private File archive(String name, String... entries) throws IOException {
        File src = tmp.newFolder();
        for (String e : entries) {
            File f = new File(src, e);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), e);
        }
        return TestJars.zip(src, tmp.newFile(name), "");
    }

    @Test
    public void classFolderPassesThrough() throws IOException {
        File classes = tmp.newFolder("classes");
        // The expected path is canonical, and the second element is false, while the unpacked
        // archives below give true.
        assertEquals(new Pair(classes.getCanonicalFile().toPath(), false), merge(classes));
    }

    @Test
    public void jarIsUnpackedWithBootInfClassesFlattened() throws IOException {
        // b/ exists beside BOOT-INF/, and Top.class is in the default package
        Pair p = merge(archive("app.jar", "BOOT-INF/classes/a/App.class", "BOOT-INF/classes/b/App.class", "BOOT-INF/classes/Top.class", "b/Util.class", "META-INF/MANIFEST.MF"));
        Path dir = (Path) p.first;
        assertEquals(true, p.second);
        // b/App.class from BOOT-INF/classes and b/Util.class from the jar's top level both land in
        // the same b/ folder, so flattening merges packages instead of overwriting them.
        assertTrue(dir.resolve("a/App.class").toFile().isFile());
        assertTrue(dir.resolve("b/App.class").toFile().isFile());
        assertTrue(dir.resolve("Top.class").toFile().isFile());
        assertTrue(dir.resolve("b/Util.class").toFile().isFile());
        // After flattening, the BOOT-INF/classes copy is gone, and the manifest entry is not in
        // the result.
        assertFalse(dir.resolve("BOOT-INF/classes").toFile().exists());
        assertFalse(dir.resolve("META-INF").toFile().exists());
    }

    @Test
    public void warYieldsItsWebInfClasses() throws IOException {
        Pair p = merge(archive("app.war", "WEB-INF/classes/a/App.class", "WEB-INF/lib/x.jar", "index.jsp"));
        Path dir = (Path) p.first;
        assertEquals(true, p.second);
        // For a war, the returned folder is WEB-INF/classes itself, not a flattened copy.
        assertTrue(dir.endsWith("WEB-INF/classes"));
        assertTrue(dir.resolve("a/App.class").toFile().isFile());
        // WEB-INF/lib, with its jar, is not extracted beside the classes.
        assertFalse(dir.getParent().resolve("lib").toFile().exists());
    }

    @Test
    public void listedClassesAreTakenFromAWar() throws IOException {
        ClassNameFilter filter = new ClassNameFilter();
        filter.classNames.add("a.App");
        File war = archive("app.war", "WEB-INF/classes/a/App.class", "WEB-INF/classes/a/Other.class");
        // With the filter and a true flag, only the listed a.App is taken, matched by its dotted
        // name.
        Path dir = (Path) CallGraphFactory.newArchive(war, tmp.newFolder("work").toPath(), filter, true, null).merge(Collections.emptyMap()).first;
        assertTrue(dir.resolve("a/App.class").toFile().isFile());
        assertFalse(dir.resolve("a/Other.class").toFile().exists());
    }

    @Test
    public void scriptRootIsRefusedAndLogged() throws IOException {
        LoggerQueueSingleton log = LoggerQueueSingleton.getInstance();
        Path saved = log.getLorlerixPath();
        log.setNewTempPath(tmp.newFolder("log").toPath());
        try {
            File js = tmp.newFile("app.js");
            // the queue is one for the JVM: keep only this call's issues
            log.getMessages().clear();
            assertThrows(ResolveException.class, () -> merge(js));
            // The refusal is recorded in the queue under EUA170, besides the thrown
            // ResolveException.
            assertTrue(log.getMessages().stream().anyMatch(m -> m.errorCode == ErrorCode.EUA170));
        } finally {
            // Restored in finally because the logger's path is JVM-wide and later tests write
            // through it.
            log.setNewTempPath(saved);
        }
    }
}
