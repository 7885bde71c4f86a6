package unnamed;

import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the jdeps dot graphs of one folder, keyed by the path of their file.
 */
public class DotGraphStore {
    /**
     * Keys are paths exactly as given to loadGraph, so one file under two spellings is parsed and
     * cached twice.
     */
    public Map graphsByPath = new HashMap<>();
    /**
     * The folder of the dot files, ending with a separator: callers append a file name to it.
     */
    public String dotSource;

    /**
     * Parses the file only the first time; later calls return the cached graph, so changes made
     * to it are kept until writeGraphs.
     */
    public MutableGraph loadGraph(String path) throws IOException {
        MutableGraph graph = (MutableGraph) this.graphsByPath.get(path);
        if (graph == null) {
            graph = Parser.read(new File(path));
            this.graphsByPath.put(path, graph);
        }
        return graph;
    }

    public void writeGraphs() throws IOException {
        // Writes every loaded graph back over its own file in UTF-8, changed or not.
        for (Map.Entry<String, MutableGraph> entry : (Set<Map.Entry<String, MutableGraph>>) this.graphsByPath.entrySet()) {
            FileUtils.writeStringToFile(new File(entry.getKey()), entry.getValue().toString(), StandardCharsets.UTF_8.name());
        }
    }

    // drops the quotes a label may keep from the dot file
    public static String stripSpecialChars(String label) {
        return label.replace("\"", "");
    }

    /**
     * Returns the class part of a jdeps label: "a.B (x.jar)" becomes "a.B " (callers trim).
     */
    public static String stripArguments(String label) {
        // A label with no "(" comes back whole.
        return StringUtils.substringBefore(label, "(");
    }

    /**
     * Returns the archive part of a jdeps label: "a.B (x.jar)" becomes "x.jar".
     */
    public static String extractArguments(String label) {
        // A label with no "(" gives an empty string.
        return StringUtils.substringBeforeLast(StringUtils.substringAfter(label, "("), ")");
    }
}
