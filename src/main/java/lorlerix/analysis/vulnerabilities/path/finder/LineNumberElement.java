package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * A range of lines in a source file, with the names of the elements found there.
 */
public class LineNumberElement {
    public File fileName;
    public int startline;
    public int endLine;
    private Set elements;

    /**
     * The set is stored as given, not copied, so later changes to it show through getElements.
     */
    public LineNumberElement(File fileName, int startline, int endLine, Set elements) {
        this.fileName = fileName;
        this.startline = startline;
        this.endLine = endLine;
        this.elements = elements;
    }

    public File getFileName() {
        return this.fileName;
    }

    /**
     * The element names; empty when only the lines count.
     */
    public Set getElements() {
        return this.elements;
    }
}
