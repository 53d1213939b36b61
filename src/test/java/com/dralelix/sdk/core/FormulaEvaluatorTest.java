/*
 * Tests FormulaEvaluator on formulas produced by FormulaResolver and on hand-written ones. It
 * covers operator precedence, parentheses, the pow, sqrt and reverse functions, and the rejection
 * of malformed text.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class FormulaEvaluatorTest {

    private static double eval(String formula, long in) {
        return FormulaEvaluator.evaluate(formula, in);
    }

    @Test
    public void evaluatesTheFormulaTheResolverBuilds() {
        // a = initialValue * 0.25; result = a + -40
        String formula = new FormulaResolver(Arrays.asList(
                new Expression(new FormulaTerm(0, "initialValue"), new FormulaTerm(1, "0.25"), 2, "a"),
                new Expression(new FormulaTerm(0, "a"), new FormulaTerm(1, "-40"), 0, "result")))
                .resolveResult();
        // 200 * 0.25 = 50, then 50 + -40 = 10.
        assertEquals(10.0, eval(formula, 200), 0);
    }

    @Test
    public void operatorsBindAsInJavaUnlessParenthesised() {
        // Multiplication binds first: 1 + 2 * 3 = 7.
        assertEquals(7.0, eval("1 + in * 3", 2), 0);
        assertEquals(9.0, eval("( 1 + in ) * 3", 2), 0);
        // Division is not integer division: (0 - 5) / -2 = 2.5.
        assertEquals(2.5, eval("( in - 5 ) / -2", 0), 0);
        // 1 << 4 = 16, 16 | 3 = 19, 19 ^ 1 = 18.
        assertEquals(18.0, eval("( ( in << 4 ) | 3 ) ^ 1", 1), 0);
        // 29 >> 2 = 7, and 7 & 6 = 6.
        assertEquals(6.0, eval("( in >> 2 ) & 6", 29), 0);
        // & binds tighter than |: 1 & 2 = 0, then 8 | 0 = 8.
        assertEquals(8.0, eval("in | 1 & 2", 8), 0);
    }

    @Test
    public void functions() {
        assertEquals(1024.0, eval("pow ( in , 10 )", 2), 0);
        assertEquals(1.5, eval("sqrt ( in ) * 0.5", 9), 0);
        // reverse mirrors the bits over the value's width: 1 over one byte gives 0x80, and 0x0102
        // over two bytes gives 0x4080.
        assertEquals(0x80, eval("reverse ( in )", 1), 0);
        assertEquals(0x4080, eval("reverse ( in )", 0x0102), 0);
    }

    @Test
    public void nullFormulaGivesTheRawValueAndBadFormulasThrow() {
        // A null formula returns the raw input unchanged.
        assertEquals(-5.0, eval(null, -5), 0);
        // The rejected cases are an empty formula, an unclosed parenthesis, a missing operator, a
        // missing comma, the unsupported %, and an unknown name.
        for (String bad : new String[]{"", "( in + 1", "in 2", "pow ( in 2 )", "in % 2", "x"}) {
            try {
                eval(bad, 1);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // the formula is rejected
            }
        }
    }
}
