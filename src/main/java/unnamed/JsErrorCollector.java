/*
 * Records parser warnings and errors as "sourceName:line: message" strings instead of throwing, so
 * one parse can report several problems.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Collects what the JavaScript parser reports, so that parsing goes on past an error.
 */
public final class JsErrorCollector implements ErrorReporter {
    public final List<String> errors = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();

    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // lineSource and lineOffset are dropped; only the source name and line locate each
        // message.
        warnings.add(sourceName + ":" + line + ": " + message);
    }

    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        errors.add(sourceName + ":" + line + ": " + message);
    }

    @Override
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Runtime errors are not recorded; the exception is built and returned to the parser,
        // which in Rhino throws it.
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }
}
