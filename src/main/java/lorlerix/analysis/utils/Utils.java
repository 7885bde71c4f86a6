/*
 * Offers text search over a directory tree with per-file caches, a joiner for unique absolute
 * paths, and two walks over a dependency tree. findFilesContaining fills fileContents and
 * matchCache, which persist across calls on the same instance. groupBySha1 flattens the tree into
 * lists keyed by SHA-1. mapDependencyPaths records, for each dependency with a system path, the
 * chain of ancestor paths leading to it, and fills dependenciesByArtifactId as it goes.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.lorlerix.agent.api.model.DependencyInfo;

public class Utils {
    public Map dependenciesByArtifactId;
    public Map dependencyMap;
    /**
     * Maps a path string to a map from search text to whether that file contained it.
     */
    private Map matchCache;
    /**
     * Keyed by canonical path, so two walked paths that resolve to the same file share one read.
     */
    private Map fileContents;

    public Utils() {
        this.fileContents = new ConcurrentHashMap();
        this.matchCache = new ConcurrentHashMap();
        this.dependenciesByArtifactId = new HashMap();
        this.dependencyMap = new HashMap();
    }

    public static File canonicalFile(String file) throws IOException {
        return (new File(file)).getCanonicalFile();
    }

    /**
     * A file that fails to read is printed, left out of the result and not cached, so a later call
     * tries it again.
     */
    public final Set findFilesContaining(String path, String text) {
        Set files = ConcurrentHashMap.newKeySet();

        try {
            Stream<Path> paths = Files.walk(Paths.get(path));

            try {
                // The walk is parallel, so files, matchCache and fileContents are concurrent.
                paths.filter(Files::isRegularFile).parallel().forEach(p -> {
                    // A cached answer is used only if this exact text was searched in this file
                    // before; cached contents still serve a new text.
                    if (this.matchCache.containsKey(p.toString()) && ((Map)this.matchCache.get(p.toString())).containsKey(text)) {
                        if ((Boolean)((Map)this.matchCache.get(p.toString())).get(text)) {
                            files.add(p.toString());
                        }

                    } else {
                        try {
                            String pathCanonicalPath = p.toFile().getCanonicalPath();
                            if (!this.fileContents.containsKey(pathCanonicalPath)) {
                                this.fileContents.put(pathCanonicalPath, String.join(System.lineSeparator(), Files.readAllLines(p)));
                            }

                            String contents = (String)this.fileContents.get(pathCanonicalPath);
                            if (!this.matchCache.containsKey(p.toString())) {
                                this.matchCache.put(p.toString(), new HashMap());
                            }

                            if (contents.contains(text)) {
                                files.add(p.toString());
                                ((Map)this.matchCache.get(p.toString())).put(text, true);
                            } else {
                                ((Map)this.matchCache.get(p.toString())).put(text, false);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Throwable e) {
                try {
                    // Closes the stream on failure, keeping a close error as suppressed so the
                    // original error is the one rethrown.
                    paths.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }

                throw e;
            }

            paths.close();

            return files;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns keys as absolute paths, each followed by the platform path separator with a trailing
     * one included, with backslashes turned into forward slashes. A path already in the text so
     * far is skipped.
     */
    public static String joinAbsolutePaths(Map filePaths) {
        StringBuilder stringBuilder = new StringBuilder();
        filePaths.keySet().forEach((file) -> {
            File f = new File((String) file);
            // Wrapping both sides in separators matches whole entries only: with ":" after
            // "/a/b:", the candidate "/a" checks ":/a:" against ":/a/b:", finds no match and is
            // appended.
            if (!(File.pathSeparatorChar + stringBuilder.toString()).contains(File.pathSeparatorChar + f.getAbsolutePath() + File.pathSeparatorChar)) {
                stringBuilder.append(f.getAbsolutePath() + File.pathSeparatorChar);
            }

        });
        String finalString = stringBuilder.toString();
        // The replacement runs after the duplicate check, so that check compares native-form
        // paths.
        if (finalString.contains("\\")) {
            finalString = finalString.replace("\\", "/");
        }

        return finalString;
    }

    public final Map<String, List<DependencyInfo>> groupBySha1(Collection dependencies) {
        Map result = new HashMap();
        this.collectBySha1(dependencies, result);
        return result;
    }

    /**
     * Every occurrence in the tree is added, so a dependency reached through two parents appears
     * twice in its list; a null SHA-1 groups under the null key that HashMap allows.
     */
    private void collectBySha1(Collection dependencies, Map result) {
        for (Object dependency1 : dependencies) {
            DependencyInfo dependency = (DependencyInfo) dependency1;
            if (!result.containsKey(dependency.getSha1())) {
                result.put(dependency.getSha1(), new LinkedList());
            }

            ((List) result.get(dependency.getSha1())).add(dependency);

            for (DependencyInfo child : dependency.getChildren()) {
                this.collectBySha1(Collections.singleton(child), result);
            }
        }

    }

    /**
     * For root /a with child /b and an empty prePath, /a maps to [] and /b maps to ["/a"]; a later
     * dependency with the same system path overwrites the earlier entry.
     */
    public final void mapDependencyPaths(List prePath, Collection processed, Collection dependencies, Map targetPathsMap) {
        // An empty collection returns at once without touching processed.
        if (dependencies.size() != 0) {
            // Marking the whole batch first means a child that also appears in this batch is not
            // descended into a second time.
            processed.addAll(dependencies);
            for (Object dependency1 : dependencies) {
                DependencyInfo dependency = (DependencyInfo) dependency1;
                // A dependency without a system path is not recorded, but its children are still
                // walked.
                if (dependency.getSystemPath() != null && !"".equals(dependency.getSystemPath())) {
                    targetPathsMap.put(dependency.getSystemPath(), new LinkedList<>(prePath));
                    if (dependency.getArtifactId() != null) {
                        this.dependenciesByArtifactId.put(dependency.getArtifactId(), dependency);
                    }
                }
                for (DependencyInfo child : dependency.getChildren()) {
                    if (!processed.contains(child)) {
                        // The parent path is pushed before recursing and popped after, so prePath
                        // must be mutable, and it is back in its starting state when the call
                        // returns.
                        prePath.add(dependency.getSystemPath());
                        this.mapDependencyPaths(prePath, processed, Collections.singleton(child), targetPathsMap);
                        prePath.remove(prePath.size() - 1);
                    }
                }
            }

        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
