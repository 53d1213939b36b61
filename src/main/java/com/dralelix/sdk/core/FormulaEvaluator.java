/*
 * Parses and evaluates a formula in one recursive-descent pass. evaluate splits the formula into
 * tokens, parseBinary works through the six operator levels from loosest to tightest, and
 * parsePrimary handles numbers, in, parentheses and the three functions. The token list, the raw
 * value and the read position pos are state that every step shares, and each step leaves pos just
 * after the tokens it used. A token out of place raises the exception built by error, which quotes
 * the formula and a token position.
 */
package com.dralelix.sdk.core;

import java.util.Arrays;
import java.util.List;

/**
 * Evaluates the conversion formulas that FormulaResolver builds: space separated tokens, the
 * variable "in", decimal numbers, parentheses, the binary operators + - * / << >> & | ^ and the
 * functions pow ( a , b ), sqrt ( a ) and reverse ( a ). Operators bind as in Java; the bitwise
 * operators and shifts work on the integer part of their operands.
 */
public final class FormulaEvaluator {

    // Binary operators from the loosest to the tightest binding
    private static final List<List<String>> LEVELS = Arrays.asList(
            Arrays.asList("|"), Arrays.asList("^"), Arrays.asList("&"),
            Arrays.asList("<<", ">>"), Arrays.asList("+", "-"), Arrays.asList("*", "/"));

    private final List<String> tokens;
    private final long in;
    private int pos;

    private FormulaEvaluator(String formula, long in) {
        // Tokens must be separated by whitespace, so "in*2" is one token and fails as a number.
        this.tokens = Arrays.asList(formula.trim().split("\\s+"));
        this.in = in;
    }

    /**
     * Returns the value of the formula for the raw value in, or in itself when there is no
     * formula.
     *
     * @throws IllegalArgumentException when the formula cannot be parsed
     */
    public static Double evaluate(String formula, long in) {
        if (formula == null) {
            return (double) in;
        }
        FormulaEvaluator evaluator = new FormulaEvaluator(formula, in);
        double value = evaluator.parseBinary(0);
        // Tokens left after a complete expression are an error, e.g. "in 2" fails at token 2.
        if (evaluator.pos != evaluator.tokens.size()) {
            throw evaluator.error();
        }
        return value;
    }

    private double parseBinary(int level) {
        if (level == LEVELS.size()) {
            return parsePrimary();
        }
        // Example with in = 5 and "in * 2 + 1": level 4 (+ -) asks level 5 (* /), which reads in,
        // sees *, reads 2 and returns 10; level 4 then sees +, reads 1 and returns 11.
        double left = parseBinary(level + 1);
        while (pos < tokens.size() && LEVELS.get(level).contains(tokens.get(pos))) {
            String operator = tokens.get(pos++);
            double right = parseBinary(level + 1);
            left = apply(operator, left, right);
        }
        return left;
    }

    private static double apply(String operator, double a, double b) {
        switch (operator) {
            case "+": return a + b;
            case "-": return a - b;
            case "*": return a * b;
            // Division by zero gives Infinity or NaN and does not throw.
            case "/": return a / b;
            // Operands are cut to long first, e.g. 7.9 & 3 gives 3, and Java long shifts use only
            // the low 6 bits of the count.
            case "<<": return (long) a << (long) b;
            case ">>": return (long) a >> (long) b;
            case "&": return (long) a & (long) b;
            case "|": return (long) a | (long) b;
            default: return (long) a ^ (long) b;
        }
    }

    private double parsePrimary() {
        String token = next();
        double value;
        switch (token) {
            case "in":
                return in;
            case "(":
                value = parseBinary(0);
                expect(")");
                return value;
            case "pow":
                expect("(");
                value = parseBinary(0);
                expect(",");
                double exponent = parseBinary(0);
                expect(")");
                return Math.pow(value, exponent);
            case "sqrt":
                expect("(");
                value = parseBinary(0);
                expect(")");
                return Math.sqrt(value);
            case "reverse":
                expect("(");
                value = parseBinary(0);
                expect(")");
                return reverseBits((long) value);
            default:
                // A sign must be part of the number token: "-5" parses, while "- 5" fails because
                // "-" is not a primary.
                if (!token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                    throw error();
                }
                return Double.parseDouble(token);
        }
    }

    /**
     * Reverses the bits of the value over the whole bytes it takes, e.g. 0x01 gives 0x80 and 0x0102
     * gives 0x4080. A negative value takes all 8 bytes.
     */
    private static long reverseBits(long value) {
        // Zero counts as 1 byte and reverses to 0.
        int bytes = Math.max(1, (64 - Long.numberOfLeadingZeros(value) + 7) / 8);
        return Long.reverse(value) >>> (64 - 8 * bytes);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error();
        }
        return tokens.get(pos++);
    }

    private void expect(String token) {
        if (!next().equals(token)) {
            // Steps back so the reported position is the token that did not match, not the one
            // after it.
            pos--;
            throw error();
        }
    }

    private IllegalArgumentException error() {
        // pos + 1 turns the 0-based read position into a 1-based count.
        return new IllegalArgumentException("Bad formula \"" + String.join(" ", tokens)
                + "\" at token " + (pos + 1));
    }
}
