package unnamed;

import org.apache.commons.lang.StringUtils;

/**
 * One log message, with the error code and file it concerns when it reports an error.
 */
public class ReportEntry {
    public final ErrorCode errorCode;
    /**
     * The text printed after the code in the summary.
     */
    public final String detail;

    public ReportEntry(String message) {
        this(message, null, null);
    }

    public ReportEntry(String message, ErrorCode code, String filePath) {
        this.errorCode = code;
        // A null file or message counts as empty; with neither, the text is empty.
        String text = (StringUtils.defaultString(filePath) + " " + StringUtils.defaultString(message)).trim();
        // With a code, a non-empty detail starts with a space: code EUA010, file a.jar and message
        // m print as [EUA010] a.jar m.
        this.detail = code == null || text.isEmpty() ? text : " " + text;
    }

    public boolean hasErrorCode() {
        return errorCode != null;
    }

    @Override
    public String toString() {
        return hasErrorCode() ? "[" + errorCode + "]" + detail : detail;
    }
}
