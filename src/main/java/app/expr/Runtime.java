/*
 * Hands out a fresh Executor for each scope it is given and keeps no state of its own.
 */
package app.expr;

/**
 * Creates the executors that run expressions. Declared here so that app.expr code means this class
 * and not java.lang.Runtime.
 */
public class Runtime {

    /** Returns a new executor that runs against {@code scope}. */
    public Executor createExecutor(Scope scope) {
        return new Executor(scope);
    }
}
