/*
 * Static helpers for file extensions and zip extraction. unzip, unzipAll and unzipAndRecord all go
 * through extractZip, which streams a zip and hands each accepted non-directory entry to
 * writeEntry under the target directory. With recording on, it also adds the entry's dotted name
 * to seenClasses. That set is static, so every caller shares it, and nothing here removes from it.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

import lombok.SneakyThrows;

public final class FrameworkNames {
    private static Set seenClasses = new HashSet();

    /**
     * A predicate that accepts every entry name.
     */
    static Predicate acceptAll() {
        return (ignore) -> {
            return true;
        };
    }

    /**
     * Lower-cased, so A.JAR gives jar; a name without a dot gives an empty string.
     */
    public static String getExtension(String path) {
        return FilenameUtils.getExtension(path).toLowerCase();
    }

    /**
     * Writes into an unzipped subfolder of path rather than path itself.
     */
    static Path unzipAll(String zipFilePath, Path path)  {
        return extractZip(zipFilePath, (ignore) -> true, path, "unzipped", false);
    }

    public static Path unzip(String zipFilePath, Predicate condition, Path path){
        return extractZip(zipFilePath, condition, path, "", false);
    }

    public static Path unzipAndRecord(String zipFilePath, Predicate condition, Path path) {
        return extractZip(zipFilePath, condition, path, "", true);
    }

    @SneakyThrows
    private static Path extractZip(String zipFilePath, Predicate condition, Path path, String unzipSubDir, boolean recordSeenClasses) {
        // With an empty subfolder this is just the canonical form of path.
        Path zipFileDir = Paths.get(path.toFile().getCanonicalPath(), unzipSubDir);

        try (FileInputStream zipFileInputStream = new FileInputStream(zipFilePath); ZipInputStream zipInputStream = new ZipInputStream(zipFileInputStream);) {
            for (ZipEntry zipEntry = zipInputStream.getNextEntry();
                 zipEntry != null;
                 zipEntry = zipInputStream.getNextEntry()) {
                if(!zipEntry.isDirectory() && condition.test(zipEntry.getName())) {
                    // E.g. com/x/A.class gives com.x.A; non-class names keep their suffix, so
                    // META-INF/MANIFEST.MF gives META-INF.MANIFEST.MF.
                    String className = StringUtils.removeEnd(zipEntry.getName(), ".class");
                    className = className.replace("\\", ".").replace("/", ".");

                    if (recordSeenClasses){
                        seenClasses.add(className);
                    }
                    writeEntry(zipInputStream, zipEntry, zipFileDir);
                }
            }
        }
        return zipFileDir;
    }

    /**
     * Copies the stream's current entry to the same relative path under zipFileDir, creating
     * parent folders and overwriting an existing file.
     */
    @SneakyThrows
    private static void writeEntry(ZipInputStream zipInputStream, ZipEntry zipEntry, Path zipFileDir) {
        byte[] buffer = new byte[1024];
        String fileName = zipEntry.getName();
        File baseDir = zipFileDir.toFile().getCanonicalFile();
        File newFile = Paths.get(zipFileDir.toString(), fileName).toFile();
        // An entry such as ../x resolves outside baseDir and is refused with an IOException.
        if (!newFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Entry is outside of the target dir: " + fileName);
        }
        newFile.getParentFile().mkdirs();
        newFile.createNewFile();

        try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
            int length;
            // read returns -1 at the end of the current entry, ending the copy.
            while ((length = zipInputStream.read(buffer)) > 0)
                fileOutputStream.write(buffer, 0, length);

        }
    }

    /**
     * Returns the shared set itself, so callers see later additions.
     */
    public static Set getSeenClasses() {
        return seenClasses;
    }
}
