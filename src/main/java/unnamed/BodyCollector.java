package unnamed;

import java.util.List;
import java.util.function.Consumer;

/**
 * Collects the body statements visited, leaving out the methods that hold them.
 */
public final class BodyCollector implements Consumer<Statement> {
    private final List collected;

    public BodyCollector(List collected) {
        this.collected = collected;
    }

    @Override
    public void accept(Statement statement) {
        // Class nodes are not methods, so they are collected as well.
        if (!statement.isMethod()) {
            collected.add(statement);
        }
    }
}
