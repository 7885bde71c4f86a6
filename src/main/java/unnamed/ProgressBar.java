package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the steps of an analysis run.
 */
public class ProgressBar {
    private static final Logger log = LoggerFactory.getLogger(ProgressBar.class);
    byte step;

    /**
     * Ends the current step; with debug on, logs it as step of total.
     */
    public void advance(boolean debug, int total) {
        if (debug) {
            // Logs before counting, so the first step logs as step 0.
            log.info("step " + step + " of " + total);
        }
        // The step is counted whether or not it was logged.
        step++;
    }
}
