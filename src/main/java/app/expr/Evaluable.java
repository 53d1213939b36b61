/*
 * Declares one operation that computes a value from a given Scope.
 */
package app.expr;

public interface Evaluable {

    Object evaluate(Scope scope);
}
