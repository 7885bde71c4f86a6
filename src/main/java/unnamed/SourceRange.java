/*
 * Holds a line range and the URL of its source file, both fixed when it is built.
 */
package unnamed;

import java.net.URL;

/**
 * Lines of a source file; a line of -1 is unknown.
 */
public final class SourceRange {
    private final int firstLine;
    private final int lastLine;
    private final URL url;

    public SourceRange(int firstLine, int lastLine, URL url) {
        this.firstLine = firstLine;
        this.lastLine = lastLine;
        this.url = url;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public int getLastLine() {
        return lastLine;
    }

    /**
     * A range's single line is its first line, the same value that getFirstLine gives.
     */
    public int getLine() {
        return firstLine;
    }

    public URL getUrl() {
        return url;
    }
}
