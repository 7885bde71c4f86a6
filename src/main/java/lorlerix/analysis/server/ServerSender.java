package lorlerix.analysis.server;

import java.io.IOException;
import java.util.Collection;

/**
 * A service asked about the dependencies of the analysed application.
 */
public interface ServerSender {

    /**
     * What the answer holds is up to the implementation.
     */
    Object send(Collection dependencies, boolean debug) throws IOException;
}
