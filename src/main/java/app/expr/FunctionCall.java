/*
 * Runs a named call through an Executor that the Runtime creates for the given scope, binding
 * arguments before executing. invoke binds the caller's values and executes the whole argument
 * list. evaluate binds null and executes only the first argument.
 */
package app.expr;

import app.expr.ast.ArgumentList;

public class FunctionCall implements Evaluable, Invokable {

    protected final Runtime context;
    protected final String name;
    protected final ArgumentList arguments;

    protected FunctionCall(Runtime context, String name, ArgumentList arguments) {
        this.context = context;
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public Object invoke(Scope scope, Object... args) {
        Executor executor = context.createExecutor(scope);
        executor.setArguments(arguments.bind(args));
        return executor.execute(arguments);
    }

    @Override
    public Object evaluate(Scope scope) {
        // With no arguments there is nothing to execute, so the result is null.
        if (arguments.size() < 1) {
            return null;
        }
        Executor executor = context.createExecutor(scope);
        executor.setArguments(arguments.bind(null));
        return executor.execute(arguments.get(0));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        String name = getName();
        return name == null ? "" : name;
    }
}
