package lorlerix.analysis.server;

import unnamed.Environment;
import unnamed.VulnerableDependencyChecker;

/**
 * Gives the server that answers the framework classes to analyse.
 */
public final class FrameworkClassToBeAnalyzedChecker {

    private FrameworkClassToBeAnalyzedChecker() {
    }

    /**
     * TESTING, the only environment, is served by the local framework class list.
     */
    public static ServerSender getServer(Environment environment) {
        // The environment is not read: every call returns a new VulnerableDependencyChecker.
        return new VulnerableDependencyChecker();
    }
}
