/*
 * Evaluates expression nodes with a name lookup in which bound argument values take precedence
 * over scope variables of the same name.
 */
package app.expr;

import java.util.Collections;
import java.util.Map;

/**
 * Runs expressions against a Scope in which the bound argument values hide the scope's variables
 * of the same name.
 */
public class Executor {

    private final Scope scope;
    /**
     * Empty by default, so execute works before any setArguments call.
     */
    private Map<String, Object> arguments = Collections.emptyMap();

    public Executor(Scope scope) {
        this.scope = scope;
    }

    /** Sets the values bound to the parameters, as ArgumentList.bind returns them. */
    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    /** Runs {@code node} and returns its value. */
    public Object execute(Evaluable node) {
        // Uses containsKey rather than a null test, so an argument bound to null still hides a
        // scope variable of that name.
        return node.evaluate(name -> arguments.containsKey(name) ? arguments.get(name) : scope.get(name));
    }
}
