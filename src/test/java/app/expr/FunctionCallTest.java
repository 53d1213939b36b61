/*
 * Tests that FunctionCall.evaluate gives the value of its first argument, and what invoke returns
 * when parameters are bound positionally. Also tests how SourceLocation formats a missing name,
 * line or column.
 */
package app.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.expr.ast.ArgumentList;

import java.util.Map;

import org.junit.Test;

public class FunctionCallTest {

    /**
     * Map.get as the Scope gives a=2, b=10, and null for any other name.
     */
    private final Scope scope = Map.of("a", 2, "b", 10)::get;

    private static FunctionCall call(Evaluable... arguments) {
        return new FunctionCall(new Runtime(), "f", new ArgumentList(new String[] {"a", "b"}, arguments));
    }

    @Test
    public void evaluateRunsTheFirstArgumentAndInvokeTheWholeListWithBoundValues() {
        FunctionCall call = call(s -> s.get("a"), s -> (Integer) s.get("a") - (Integer) s.get("b"));
        assertEquals(2, call.evaluate(scope));
        // Binding a=3 and b=7 makes the second argument 3-7 = -4.
        assertEquals(-4, call.invoke(scope, 3, 7));
        // Only a is bound here, to 3, so b falls back to the scope's 10 and the result is 3-10 =
        // -7.
        assertEquals(-7, call.invoke(scope, 3));
    }

    @Test
    public void emptyArgumentListEvaluatesToNull() {
        assertNull(call().evaluate(scope));
        assertNull(call().invoke(scope, 1, 2));
    }

    @Test
    public void locationWithoutNameOrColumn() {
        // A null name leaves only "@line:col". A column of 0 drops ":col", and a line of 0 drops
        // the whole "@" part.
        assertEquals("@3:7", new SourceLocation(null, 3, 7).describe());
        assertEquals("f@3", new SourceLocation("f", 3, 0).toString());
        assertEquals("f", new SourceLocation("f", 0, 7).toString());
    }
}
