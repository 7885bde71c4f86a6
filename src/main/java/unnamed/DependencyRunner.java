package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Runs a dependency tool over a folder of classes and writes its graph as a dot file.
 */
public interface DependencyRunner {

    /**
     * Throws when the tool fails, so the caller can mark its run as failed.
     */
    void run(String path, String jarName) throws IOException, InterruptedException;

    // the folder the graph was written to
    File getOutput();
}
