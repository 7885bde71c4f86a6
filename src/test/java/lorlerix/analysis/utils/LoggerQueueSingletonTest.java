/*
 * Runs the shared logger against a temporary folder. Before each test the logger is pointed at a
 * fresh folder, and its message queue and error flag are cleared. After each test the previous
 * path is restored and debug is turned off, because one instance serves every test in the JVM. The
 * tests check three things: debug-only info is written only with debug on, errors are queued and
 * written either way, and a JSON dump written twice under one name keeps only the second content.
 */
package lorlerix.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.ErrorCode;

public class LoggerQueueSingletonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * getInstance hands back the JVM-wide logger, so whatever a test changes here carries into
     * later tests unless restore() undoes it.
     */
    private final LoggerQueueSingleton log = LoggerQueueSingleton.getInstance();
    private Path saved;

    @Before
    public void useTempFolder() {
        // Kept so restore() can point the logger back at wherever earlier code was writing.
        saved = log.getLorlerixPath();
        log.setNewTempPath(tmp.getRoot().toPath());
        // Other tests may already have queued errors and set the flag, and the assertions below
        // read both.
        log.getMessages().clear();
        log.hasErrors = false;
    }

    @After
    public void restore() {
        log.setNewTempPath(saved);
        log.setDebug(false);
    }

    @Test
    public void infoWithDebugWritesOnlyWithDebugOn() throws IOException {
        log.infoWithDebug("quiet", getClass());
        // With debug off the call writes nothing, and the log file is not even created.
        assertFalse(log.getFilename().toFile().exists());
        log.setDebug(true);
        log.infoWithDebug("hello", getClass());
        List<String> lines = Files.readAllLines(log.getFilename());
        assertEquals(1, lines.size());
        // The written line is a two-digit hours:minutes:seconds stamp, a space, then the message,
        // with no logger name or level.
        assertTrue(lines.get(0), lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d hello"));
    }

    @Test
    public void errorIsRecordedAndWrittenWithDebugOff() throws IOException {
        log.error(ErrorCode.EUA110, "lib.jar", "broken", getClass());
        assertEquals(ErrorCode.EUA110, log.getMessages().get(0).errorCode);
        assertTrue(log.hasErrors());
        // Errors reach the file even with debug off; the file name and message appear joined by
        // one space.
        assertTrue(Files.readAllLines(log.getFilename()).get(0).contains("lib.jar broken"));
    }

    @Test
    public void infoInNewFileReplacesTheJsonDumpUnderData() throws IOException {
        log.infoInNewFile(List.of("a", "b"), "dump.json", List.class, null);
        log.infoInNewFile(List.of("c"), "dump.json", List.class, null);
        String json = Files.readString(tmp.getRoot().toPath().resolve("data/dump.json"));
        // The written list is wrapped in an outer array. Only the second call's list is there, so
        // a second write to the same name under data/ replaces the file rather than appending.
        assertEquals("[[\"c\"]]", json.replaceAll("\\s", ""));
    }
}
