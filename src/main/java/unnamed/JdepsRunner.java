package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs the JDK's jdeps on a folder of classes. The class-level graph is written beside the folder,
 * as compound_reflection_jar.dot, where the graphs of the other jars already are.
 */
public class JdepsRunner implements DependencyRunner {
    private final File jdeps;
    private final LoggerQueueSingleton logger;
    private File output;

    public JdepsRunner(File jdeps, LoggerQueueSingleton logger) {
        this.jdeps = jdeps;
        this.logger = logger;
    }

    @Override
    public void run(String path, String jarName) throws IOException, InterruptedException {
        File folder = new File(path);
        // Set before jdeps runs, so getOutput names the parent folder even after a failure.
        this.output = folder.getParentFile();
        // jdeps also writes a summary.dot, which would replace the one of the other graphs. It
        // writes into a folder of its own, and only the folder's graph is moved out.
        Path dotFolder = Files.createTempDirectory("jdeps");
        // -filter:none keeps the links between the folder's own classes, so that every class of
        // the folder is a node of its graph.
        try {
            Process process = new ProcessBuilder(this.jdeps.getPath(), "-verbose:class", "-filter:none", "-dotoutput", dotFolder.toString(), folder.getPath()).redirectErrorStream(true).start();
            // The output is read to the end before waitFor, so a full pipe cannot stall jdeps;
            // stderr is merged into it.
            String text = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // The tool's output goes only into the log; the exception carries just the exit
                // code.
                this.logger.safeLogInfo(": jdeps failed for " + jarName + " with exit code " + exitCode + ": " + text, JdepsRunner.class);
                throw new IOException("jdeps failed with exit code " + exitCode);
            }
            // jdeps names the graph of a folder after the folder.
            Files.move(dotFolder.resolve(folder.getName() + ".dot"), new File(this.output, "compound_reflection_jar.dot").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Runs on success and on failure alike, so the temporary folder and the summary.dot in
            // it are removed either way.
            FileUtils.deleteDirectory(dotFolder.toFile());
        }
    }

    @Override
    public File getOutput() {
        return this.output;
    }
}
