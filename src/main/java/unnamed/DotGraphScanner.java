package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Fills a DotGraphStore from the dot files of a folder.
 */
public class DotGraphScanner {

    public static void scanDirectory(String dir, DotGraphStore store) throws IOException {
        for (File file : new File(dir).listFiles()) {
            // Only files ending in .dot are loaded; subfolders are not entered.
            if (file.getName().endsWith(".dot")) {
                store.loadGraph(file.getPath());
            }
        }
    }
}
