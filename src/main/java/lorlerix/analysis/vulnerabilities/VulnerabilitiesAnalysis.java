package lorlerix.analysis.vulnerabilities;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import lorlerix.analysis.server.ServerSender;

/**
 * Finds which vulnerable elements of the dependencies a target application reaches.
 */
public interface VulnerabilitiesAnalysis {

    /**
     * As the other overload, with the framework class list read from fName instead of the
     * bundled one.
     */
    Collection runAnalysis(ServerSender sender, String target, Collection dependencies, Boolean debug, File fName) throws IOException;

    /**
     * Analyses target against the dependencies, the vulnerabilities given by sender, sets the
     * result on each dependency and returns the issues met.
     */
    Collection runAnalysis(ServerSender sender, String target, Collection dependencies, Boolean debug) throws IOException;
}
