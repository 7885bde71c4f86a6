/*
 * A visitable statement that tells whether it is a method; MethodStatement answers true.
 */
package unnamed;

public interface Statement extends Visitable {

    boolean isMethod();
}
