package app.expr;

/**
 * Variables an expression runs against.
 */
public interface Scope {

    /** Returns the value of the variable {@code name}, or null when the scope has none. */
    Object get(String name);
}
