/*
 * Covers the Utils helpers: text search over a folder tree, including a parallel-walk stress run,
 * joining classpath entries, grouping dependency trees by SHA-1, and mapping each dependency path
 * to the chain of its parents. dep builds a DependencyInfo with the given children, and its
 * artifact id is "art-" followed by the path.
 */
package lorlerix.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The "art-" artifact id lets the last test look a dependency up by artifact id.
     */
    private static DependencyInfo dep(String sha1, String path, DependencyInfo... children) {
        DependencyInfo d = new DependencyInfo(sha1, "art-" + path, path);
        d.getChildren().addAll(List.of(children));
        return d;
    }

    @Test
    public void findFilesContaining() throws IOException {
        String root = tmp.getRoot().getPath();
        Files.writeString(tmp.newFile("a.txt").toPath(), "foo\nbar");
        Files.writeString(new File(tmp.newFolder("sub"), "b.txt").toPath(), "bar");
        Files.writeString(tmp.newFile("c.txt").toPath(), "baz");
        Utils utils = new Utils();
        // Expected results are full paths under the temp root, including the nested sub/b.txt.
        Set<String> bar = Set.of(root + "/a.txt", root + "/sub/b.txt");
        assertEquals(bar, utils.findFilesContaining(root, "bar"));
        assertEquals(Set.of(root + "/c.txt"), utils.findFilesContaining(root, "baz"));
        // Repeating the first search after the "baz" search on the same Utils must give the same
        // set, so results do not pile up between calls.
        assertEquals(bar, utils.findFilesContaining(root, "bar"));
    }

    @Test
    public void findFilesContainingKeepsEveryMatchOfTheParallelWalk() throws IOException {
        // Two thousand matching files give the parallel walk many matches to record at once.
        for (int i = 0; i < 2000; i++) {
            Files.writeString(tmp.newFile(i + ".txt").toPath(), "x");
        }
        // threads racing on plain sets and maps lose matches or throw in some of these runs
        for (int run = 0; run < 20; run++) {
            // Each run uses a fresh Utils and must count all 2000 matches. The twenty runs make a
            // lost update likely to show.
            assertEquals(2000, new Utils().findFilesContaining(tmp.getRoot().getPath(), "x").size());
        }
    }

    @Test
    public void joinAbsolutePathsSkipsARepeatedPath() {
        // abs is the absolute form of the relative "x.jar", so the first two keys name the same
        // file.
        String abs = new File("x.jar").getAbsolutePath();
        Map<String, Integer> paths = new LinkedHashMap<>();
        paths.put("x.jar", 1);
        paths.put(abs, 2);
        paths.put("/lib/y.jar", 3);
        // The shared file appears once. Entries keep the LinkedHashMap's insertion order, and each
        // one, the last included, is followed by a path separator.
        assertEquals(abs + File.pathSeparator + "/lib/y.jar" + File.pathSeparator, Utils.joinAbsolutePaths(paths));
    }

    @Test
    public void groupBySha1GroupsChildrenToo() {
        DependencyInfo leaf = dep("s1", "leaf"), mid = dep("s2", "mid", leaf), top = dep("s1", "top", mid);
        // top and leaf share s1, so one group holds both. The order top then leaf shows a parent
        // is listed before the children found under it.
        assertEquals(Map.of("s1", List.of(top, leaf), "s2", List.of(mid)), new Utils().groupBySha1(List.of(top)));
    }

    @Test
    public void mapDependencyPathsRecordsParentChainsAndMapsASharedChildOnce() {
        DependencyInfo shared = dep("s", "shared"), deep = dep("d", "deep");
        // shared hangs under both mid and other, which tests that a child reached twice is mapped
        // only once.
        DependencyInfo top = dep("t", "top", dep("m", "mid", deep, shared)), other = dep("o", "other", shared);
        Map paths = new HashMap();
        Utils utils = new Utils();
        utils.mapDependencyPaths(new ArrayList(), new HashSet(), List.of(top, other), paths);
        // Roots map to empty chains. shared keeps the chain of the first path that reaches it, top
        // then mid, and not other.
        assertEquals(Map.of("top", List.of(), "other", List.of(), "mid", List.of("top"),
                "deep", List.of("top", "mid"), "shared", List.of("top", "mid")), paths);
        // The walk also fills dependenciesByArtifactId, keyed by artifact id and holding the very
        // objects of the tree.
        assertSame(deep, utils.dependenciesByArtifactId.get("art-deep"));
    }
}
