/*
 * Tests three extraction calls of FrameworkNames on jars built in a temporary folder, checking the
 * extracted files and the class-name set that getSeenClasses returns. Each test builds a jar whose
 * entries hold their own names as content. It extracts the jar with or without a name filter, then
 * reads files under the returned folder. unzip and unzipAll only extract, while unzipAndRecord
 * also adds dotted class names to the set. The last test checks that an entry name climbing out of
 * the target makes unzip throw, with nothing written outside.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameworkNamesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Raw entry-name filter handed to FrameworkNames: it keeps names ending in ".class", so
     * "p/notes.txt" is skipped.
     */
    private final Predicate classes = n -> ((String) n).endsWith(".class");

    /**
     * Each entry becomes a file whose content is its own path, so reading a file shows which entry
     * landed there. The empty suffix matches every name, so TestJars.zip packs all of them.
     */
    private String jar(String... entries) throws IOException {
        File src = tmp.newFolder();
        for (String e : entries) {
            File f = new File(src, e);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), e);
        }
        return TestJars.zip(src, tmp.newFile("in.jar"), "").getPath();
    }

    @Test
    public void unzipExtractsOnlyMatchingEntriesAndRecordsNothing() throws IOException {
        Path out = FrameworkNames.unzip(jar("p/Plain.class", "p/notes.txt"), classes, tmp.newFolder("out").toPath());
        assertEquals("p/Plain.class", Files.readString(out.resolve("p/Plain.class")));
        assertFalse(out.resolve("p/notes.txt").toFile().exists());
        // The set is reached through a static call, so it is held at class level. No test here
        // records p.Plain, so its absence holds in any test order.
        assertFalse(FrameworkNames.getSeenClasses().contains("p.Plain"));
    }

    @Test
    public void unzipAllExtractsIntoTheFolderItReturns() throws IOException {
        Path out = FrameworkNames.unzipAll(jar("p/notes.txt"), tmp.newFolder("out").toPath());
        assertEquals("p/notes.txt", Files.readString(out.resolve("p/notes.txt")));
    }

    @Test
    public void unzipAndRecordRecordsClassNames() throws IOException {
        Path out = FrameworkNames.unzipAndRecord(jar("q/r/Seen.class", "q/Subclass.class", "com/acme/classes/Util.class"), classes, tmp.newFolder("out").toPath());
        assertTrue(out.resolve("q/r/Seen.class").toFile().isFile());
        // containsAll rather than equality, since other tests may have added names. Each slash
        // becomes a dot and only the trailing .class is dropped, so a package folder named classes
        // stays in the name.
        assertTrue(FrameworkNames.getSeenClasses().containsAll(List.of("q.r.Seen", "q.Subclass", "com.acme.classes.Util")));
    }

    @Test
    public void entryLeavingTheTargetIsRefused() throws IOException {
        File zip = tmp.newFile("evil.zip");
        // Built by hand because TestJars.zip only stores files it finds inside a folder, and such
        // a file can't carry a "../" name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../evil.class"));
            out.write(1);
        }
        Path target = tmp.newFolder("out").toPath();
        // The target is tmp/out, so "../evil.class" would resolve to the temporary root. The next
        // check shows no file was written there.
        assertThrows(IOException.class, () -> FrameworkNames.unzip(zip.getPath(), classes, target));
        assertFalse(new File(tmp.getRoot(), "evil.class").exists());
    }
}
