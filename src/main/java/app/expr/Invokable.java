/*
 * Declares a single operation: run against a scope with positional argument values and return a
 * result.
 */
package app.expr;

/**
 * Anything that can be run against a Scope with argument values.
 */
public interface Invokable {

    Object invoke(Scope scope, Object... args);
}
