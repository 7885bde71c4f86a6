package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;

import lorlerix.analysis.server.ServerSender;

/**
 * Serves the framework class list, one class name a line, as the classes to analyse.
 */
public class VulnerableDependencyChecker implements ServerSender {
    private final ClassNameFilter filter = new ClassNameFilter();

    public void load(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line is added as read, blank lines included, without trimming.
            filter.classNames.add(line);
        }
    }

    @Override
    public Object send(Collection dependencies, boolean debug) {
        // The dependencies and debug flag are not used; every call returns the same filter.
        return filter;
    }
}
