package unnamed;

import java.util.List;
import java.util.function.Consumer;

/**
 * A statement that holds other statements. The body is read when first asked for and kept in
 * cachedBody, which may be dropped to free memory.
 */
public abstract class BodyStatement implements Statement {
    public List<Statement> cachedBody;

    protected abstract List<Statement> loadBody();

    public List<Statement> getBodyStatements() {
        // Read into a local once, so a drop of cachedBody between the check and the return cannot
        // yield null.
        List<Statement> body = cachedBody;
        if (body == null) {
            body = loadBody();
            cachedBody = body;
        }
        return body;
    }

    @Override
    public void accept(Consumer<Statement> visitor) {
        // Pre-order: the holder is visited before the statements it holds.
        visitor.accept(this);
        for (Statement statement : getBodyStatements()) {
            statement.accept(visitor);
        }
    }
}
