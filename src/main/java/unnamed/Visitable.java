package unnamed;

import java.util.function.Consumer;

/**
 * Statement extends this, so every statement can hand itself to a visitor.
 */
public interface Visitable {

    /**
     * Hands this statement, then the statements it holds, to the visitor.
     */
    void accept(Consumer<Statement> visitor);
}
