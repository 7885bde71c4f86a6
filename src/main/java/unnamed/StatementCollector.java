/*
 * Appends each statement handed to it to the caller's list.
 */
package unnamed;

import java.util.List;
import java.util.function.Consumer;

/**
 * Collects every statement visited, in visit order.
 */
public final class StatementCollector implements Consumer<Statement> {
    private final List collected;

    public StatementCollector(List collected) {
        this.collected = collected;
    }

    @Override
    public void accept(Statement statement) {
        // Writes into the caller's list itself, so entries appear there in visit order, with
        // duplicates kept.
        collected.add(statement);
    }
}
