/*
 * Turns a root input into a directory that later scanning reads. merge and mergeDiscard both go
 * through resolveInternal. A directory root is returned as is. A jar or war is listed by
 * collectClasses, which maps class names to entry names and drops classes that other archives in
 * the given map also hold; extractNested then extracts it into workDir when configuration or
 * layout asks for it. The result is a Pair of that path and whether extraction happened.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ArchiveResolver implements MergeStrategy {

    /**
     * Failures are logged here with an error code before a generic ResolveException is thrown.
     */
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private final File rootFile;
    /**
     * Target of all extraction: the given workDir with workDirName appended, e.g. /tmp becomes
     * /tmp/eua-compound-jar.
     */
    private Path workDir;
    /**
     * When non-null with class names, a jar or war is always extracted. Archives in the scanned
     * map whose value is one of these names also have their classes extracted.
     */
    private ClassNameFilter scanConfig;
    private boolean alwaysUnpack;
    /**
     * When true, collectClasses takes its list from scanConfig instead of the archives, so
     * scanConfig must then be set.
     */
    private boolean useConfigClasses;
    private String workDirName = "eua-compound-jar";

    public ArchiveResolver(File rootFile, Path workDir, boolean ignored, ClassNameFilter cn, boolean useConfigClasses, String workDirName) {
        // Passes true for alwaysUnpack whatever the third argument is. The next lines rebuild
        // workDir from the workDir argument, since the chained constructor already appended the
        // default name.
        this(rootFile, workDir,true,cn, useConfigClasses);
        this.workDirName = workDirName;
        this.workDir = Paths.get(workDir.toString(), this.workDirName);
    }

    public ArchiveResolver(File rootFile, Path workDir, boolean alwaysUnpack, ClassNameFilter cn, boolean useConfigClasses) {
        this(rootFile, workDir);
        this.alwaysUnpack = alwaysUnpack;
        this.scanConfig = cn;
        this.useConfigClasses = useConfigClasses;
    }

    private ArchiveResolver(File rootFile, Path workDir) {
        assert rootFile.exists();
        assert workDir.toFile().getParentFile().exists();

        this.rootFile = rootFile;
        // workDirName still holds its default here, because field initializers run before this
        // body.
        this.workDir = Paths.get(workDir.toString(), workDirName);
    }


    /**
     * Resolves without discard, so a jar is extracted only when configuration or its layout asks
     * for it.
     */
    @Override
    public final Pair merge(Map scannable) throws ResolveException {
        return resolveInternal(scannable, false);
    }

    private Pair resolveInternal(Map scannable, boolean discard) throws ResolveException {
        try {
            String rootPath = this.rootFile.getCanonicalPath();
            boolean nestedJarsOnly = false;

            if (Files.isRegularFile(this.rootFile.toPath())) {
                String extension = FrameworkNames.getExtension(rootPath);
                if(!extension.equals("war") && !extension.equals("jar")){
                    if(extension.equals("js")){
                        throw new ResolveException("Could not handle java extension " +extension);
                    }
                    else{
                        // Null class names extract every entry and skip the BOOT-INF/classes/
                        // flattening.
                        rootPath = extractNested(rootPath, null).toString();
                    }
                }
                else {
                    // ret.first holds entry names. ret.second is true when the list came from
                    // configuration or a root class also sits in another archive.
                    Pair ret = collectClasses(scannable);
                    boolean useRootClasses = (boolean) ret.second;
                    boolean hasNestedClasses = useRootClasses || ((Collection<String>) ret.first).stream().anyMatch(c -> c.startsWith("BOOT-INF/classes/"));
                    // && binds tighter than ||. E.g. a plain jar with no configuration, no shared
                    // classes and no BOOT-INF/classes/ entries stays unextracted, and its own path
                    // is returned.
                    boolean unzip = discard || scanConfig != null && !scanConfig.classNames.isEmpty() || alwaysUnpack || hasNestedClasses && extension.equals("jar") || extension.equals("war");
                    if (unzip) {
                        nestedJarsOnly = true;
                        rootPath = this.extractNested(rootPath, (Collection) ret.first).toString();
                        if (extension.equals("war")) {
                            // A war's classes live under WEB-INF/classes/, so that subfolder is
                            // returned.
                            rootPath = Paths.get(rootPath, "WEB-INF/classes/").toAbsolutePath().toString();
                        }
                    }
                }
            }


            Path workDir = Paths.get(rootPath);
            assert workDir.toFile().exists();
            return new Pair(workDir, nestedJarsOnly);
        } catch (Exception e) {
            logger.error(ErrorCode.EUA170, "", "", ArchiveResolver.class);
            throw new ResolveException("files could not be retrieved from jar ");
        }
    }


    /**
     * Same resolution with discard set, which forces a jar or war to be extracted; the Pair is
     * dropped, so only the files written to workDir remain.
     */
    @Override
    public final void mergeDiscard(Map scannable) throws ResolveException {
        this.resolveInternal(scannable, true);
    }

    private Path extractNested(String rootPath, Collection classNames) throws IOException, ResolveException {
        Path workdir;
        try {
            if (classNames != null && classNames.size() != 0) {
                // contains compares whole entry names, e.g. BOOT-INF/classes/com/x/A.class.
                workdir = FrameworkNames.unzip(rootPath, classNames::contains, workDir);
            } else {
                return FrameworkNames.unzip(Paths.get("", rootPath).toString(), FrameworkNames.acceptAll(), workDir);
            }
        } catch (Exception e) {
            // unzip can throw IOException undeclared through SneakyThrows, hence catching
            // Exception and testing it; other exceptions are rethrown unchanged.
            if (e instanceof IOException) {
                throw new ResolveException("could not decompress files");
            }
            throw e;
        }

        // Flatten BOOT-INF/classes/ into the work directory
        Path classDir = Paths.get(workDir.toString(), "BOOT-INF/classes/");
        // E.g. workDir/BOOT-INF/classes/com/x/A.class ends at workDir/com/x/A.class.
        if (classDir.toFile().exists() && classDir.toFile().isDirectory()) {
            for (File file : classDir.toFile().listFiles()) {
                // A folder merges into the one of the same name, a plain file lands beside them.
                FileUtils.copyToDirectory(file, workDir.toFile());
            }

            FileUtils.forceDelete(classDir.toFile());
        }

        return workdir;
    }


    /**
     * Returns the root's class entry names minus those other archives also hold, with a flag set
     * when any were removed.
     */
    private Pair collectClasses(Map infoAndPath) {
        Map origRootClasses = listClassMap(this.rootFile.toString());
        Map rootClasses = new HashMap<>(origRootClasses);
        boolean useRootClasses = false;
        // Configured class names take precedence over the classes found in the archives
        if (useConfigClasses){
            // Turns dotted names into entry paths with a .class suffix, so a.b.C becomes
            // a/b/C.class, also under WEB-INF/classes/ and BOOT-INF/classes/ for a war or Boot jar.
            return new Pair(scanConfig.classNames.stream().map((s) -> {
                return s.replace('.', '/');
            }).map((s) -> {
                return s.endsWith(".class") ? s : s + ".class";
            }).flatMap((s) -> {
                // Each name is tried at all three places; only entries that exist get extracted.
                return Stream.of(s, "WEB-INF/classes/" + s, "BOOT-INF/classes/" + s);
            }).collect(Collectors.toList()), true);
        }

        for (Map.Entry infoEntry : (Set<Map.Entry>) infoAndPath.entrySet()) {
            try {
                // Skips the root by file name only, so another archive with the same name is
                // skipped too.
                if (!((Path) infoEntry.getKey()).toFile().getName().equals(this.rootFile.getName())) {
                    useRootClasses = removeSharedClasses(rootClasses, useRootClasses, infoEntry);
                    if (this.scanConfig != null && this.scanConfig.classNames.contains(infoEntry.getValue())) {
                        FrameworkNames.unzipAndRecord(((Path) infoEntry.getKey()).toString(), (Predicate<String>) (link) -> {
                            return link.endsWith(".class");
                        }, this.workDir);
                    }
                }
            } catch (Exception e) {
                // A failing archive is logged as EUA010 and the loop goes on.
                this.logger.error(ErrorCode.EUA010, infoEntry.toString(), "", ArchiveResolver.class);
            }
        }

        Map result;
        // If every root class was removed, the full list is used, since an empty one would make
        // extractNested extract everything.
        if (rootClasses.size() == 0) {
            result = origRootClasses;
        } else {
            result = rootClasses;
        }

        return new Pair(result.values(), useRootClasses);
    }

    /**
     * E.g. root {a.A, a.B} and archive {a.B} leave {a.A} and return true; once found is true it
     * stays true.
     */
    private boolean removeSharedClasses(Map rootClasses, boolean found, Map.Entry infoEntry) {
        for (String clazzName : (Set<String>) listClassMap(((Path) infoEntry.getKey()).toString()).keySet()) {
            if (rootClasses.containsKey(clazzName)) {
                found = true;
                rootClasses.remove(clazzName);
            }
        }
        return found;
    }

    /**
     * Only a jar is read from its top level; any other extension is read under WEB-INF/classes/.
     */
    private static Map listClassMap(String jarName) {
        String ext = FrameworkNames.getExtension(jarName);
        Map result = new HashMap<>();
        if (ext.equals("jar")) {
            result.putAll(readJarClasses(jarName, ""));
        } else {
            result.putAll(readJarClasses(jarName, "WEB-INF/classes/"));
        }

        return result;

    }

    /**
     * Maps dotted class names to entry names, e.g. WEB-INF/classes/com/x/A.class to com.x.A.
     * Directories, non-class entries and entries outside the prefix are skipped; a later duplicate
     * overwrites.
     */
    @SneakyThrows
    private static Map readJarClasses(String jarName, String startsWith) {
        Map jarResult = new HashMap();
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(jarName));

        try {
            for (ZipEntry entry = zipInput.getNextEntry(); entry != null; entry = zipInput.getNextEntry()) {
                if (!entry.isDirectory()) {
                    String clazzName;
                    if (entry.getName().startsWith(startsWith) && entry.getName().endsWith(".class")) {
                        clazzName = entry.getName().replace(startsWith, "").replace('/', '.');
                        // Six characters is the length of .class.
                        jarResult.put(clazzName.substring(0, clazzName.length() - 6), entry.getName());
                    }
                }
            }
        } catch (Throwable t) {
            // On failure the stream is closed and a close error is attached as suppressed before
            // rethrowing.
            try {
                zipInput.close();
            } catch (Throwable closeError) {
                t.addSuppressed(closeError);
            }
            throw t;
        }

        zipInput.close();
        return jarResult;
    }

}
