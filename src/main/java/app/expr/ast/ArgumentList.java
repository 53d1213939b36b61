/*
 * Pairs the parameter names of a call with its argument expressions. bind turns positional values
 * into the name map that Executor.setArguments takes, and evaluate runs every expression against
 * one scope.
 */
package app.expr.ast;

import app.expr.Evaluable;
import app.expr.Scope;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments of a call: named parameters and the expressions to run. Running the whole list runs
 * each expression in order and gives the value of the last one (null when the list is empty).
 */
public class ArgumentList implements Evaluable {

    private final String[] parameters;
    private final Evaluable[] elements;

    public ArgumentList(String[] parameters, Evaluable... elements) {
        this.parameters = parameters;
        this.elements = elements;
    }

    public int size() {
        return elements.length;
    }

    public Evaluable get(int index) {
        return elements[index];
    }

    /**
     * Binds {@code values} to the parameters in order. Null binds nothing; parameters without a value
     * stay unbound and read from the scope.
     */
    public Map<String, Object> bind(Object[] values) {
        Map<String, Object> bound = new HashMap<>();
        // Stops at the shorter array: parameters {a, b} with values {1} give {a=1}, and with {1,
        // 2, 3} give {a=1, b=2}. A repeated parameter name keeps the later value.
        for (int i = 0; values != null && i < values.length && i < parameters.length; i++) {
            bound.put(parameters[i], values[i]);
        }
        return bound;
    }

    @Override
    public Object evaluate(Scope scope) {
        Object value = null;
        for (Evaluable element : elements) {
            // Each result overwrites the previous one, so earlier expressions matter only for
            // their side effects.
            value = element.evaluate(scope);
        }
        return value;
    }
}
