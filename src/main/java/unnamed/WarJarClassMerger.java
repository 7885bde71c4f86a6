package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Gathers the classes of the wars and jars inside an ear archive into one folder to scan.
 */
public class WarJarClassMerger implements MergeStrategy {

    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private final File ear;
    private final Path workDir;
    private final ClassNameFilter scanConfig;

    public WarJarClassMerger(File ear, Path workDir, ClassNameFilter cn) {
        this.ear = ear;
        this.workDir = workDir;
        this.scanConfig = cn;
    }

    /**
     * Returns a Pair of the folder holding the gathered classes and true.
     */
    @Override
    public final Pair merge(Map scannable) throws ResolveException {
        try {
            // Every war and jar unpacks into this one folder, which is what makes it a single
            // folder to scan.
            Path classDir = Paths.get(workDir.toString(), "eua-compound-jar");
            // Only the wars and jars at the top level of the ear are unpacked.
            Path earDir = FrameworkNames.unzip(ear.getPath(), (entry) -> {
                String extension = FrameworkNames.getExtension((String) entry);
                return !((String) entry).contains("/") && (extension.equals("war") || extension.equals("jar"));
            }, Paths.get(workDir.toString(), "eua-ear"));

            // A file that yields no war or jar leaves no folder, so listFiles answers null and the
            // loop throws into the catch below.
            for (File module : earDir.toFile().listFiles()) {
                String extension = FrameworkNames.getExtension(module.getName());
                if (extension.equals("war")) {
                    // The jars under WEB-INF/lib are the war's libraries and stay out.
                    FrameworkNames.unzip(module.getPath(), classesUnder("WEB-INF/classes/"), classDir);
                } else if (extension.equals("jar")) {
                    // A jar's classes sit at its root, so the empty prefix keeps every class
                    // entry, whatever its package depth.
                    FrameworkNames.unzip(module.getPath(), classesUnder(""), classDir);
                }
            }

            // Flatten WEB-INF/classes/ into the class folder; copyDirectory merges packages that
            // a jar has already written.
            File warClasses = Paths.get(classDir.toString(), "WEB-INF/classes/").toFile();
            // Absent when no war contributed a class, such as an ear of jars only or a name filter
            // that matched nothing in the wars.
            if (warClasses.isDirectory()) {
                FileUtils.copyDirectory(warClasses, classDir.toFile());
                // Runs only after the copy, so the classes already sit at the folder's top level
                // when WEB-INF goes.
                FileUtils.deleteDirectory(Paths.get(classDir.toString(), "WEB-INF").toFile());
            }
            return new Pair(classDir, true);
        } catch (Exception e) {
            // Any failure ends here, from unpacking, listing or copying, and is logged as EUA170
            // with an empty file and message.
            logger.error(ErrorCode.EUA170, "", "", WarJarClassMerger.class);
            throw new ResolveException("files could not be retrieved from ear ");
        }
    }

    @Override
    public final void mergeDiscard(Map scannable) throws ResolveException {
        // Same unpacking and side effects as merge; only the returned Pair is dropped.
        this.merge(scannable);
    }

    /**
     * Accepts the class entries under the prefix; with configured class names, only those.
     */
    private Predicate classesUnder(String prefix) {
        return (entry) -> {
            String name = (String) entry;
            if (!name.startsWith(prefix) || !name.endsWith(".class")) {
                return false;
            }
            // Drops the prefix and the 6 characters of ".class", so a/b/C.class becomes a.b.C.
            String className = name.substring(prefix.length(), name.length() - 6).replace('/', '.');
            // An empty name list means no restriction; otherwise the dotted name must match
            // exactly, so a.b.C does not admit a.b.C$D.
            return scanConfig.classNames.isEmpty() || scanConfig.classNames.contains(className);
        };
    }
}
