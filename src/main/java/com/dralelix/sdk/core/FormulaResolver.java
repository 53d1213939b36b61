/*
 * Expands a formula stored as labelled Expression terms into one nested text expression. The
 * constructor indexes terms by label, so a later term with the same label replaces an earlier one.
 * resolveResult starts at the term labelled "result", and resolveTerm recursively replaces each
 * variable operand with the expansion of the term it names. "initialValue" becomes " in ", and any
 * unknown label or unsupported operation turns the whole answer into null.
 */
package com.dralelix.sdk.core;

import java.util.HashMap;
import java.util.List;

class FormulaResolver {

    HashMap<String, Expression> terms = new HashMap<>();

    FormulaResolver(List<Expression> expressions) {
        for (Expression term : expressions) {
            this.terms.put(term.label, term);
        }
    }

    /**
     * Operand names are padded with single spaces so that resolveTerm can find them again with "
     * name " patterns. SQRT and REVERSE_BITS read only the left operand, and any other operation
     * gives "", which resolveTerm treats as failure.
     */
    private String describeFormula(Expression term) {
        StringBuilder expr = new StringBuilder();
        switch (term.operation) {
            case SUM:
                expr.append(" ( ").append(term.left.name).append(" + ").append(term.right.name).append(" ) ");
                break;
            case SUB:
                expr.append(" ( ").append(term.left.name).append(" - ").append(term.right.name).append(" ) ");
                break;
            case MULTIPLY:
                expr.append(" ( ").append(term.left.name).append(" * ").append(term.right.name).append(" ) ");
                break;
            case DIVIDE:
                expr.append(" ( ").append(term.left.name).append(" / ").append(term.right.name).append(" ) ");
                break;
            case POW:
                expr.append(" pow ( ").append(term.left.name).append(" , ").append(term.right.name).append(" ) ");
                break;
            case SQRT:
                expr.append(" sqrt ( ").append(term.left.name).append(" ) ");
                break;
            case SHIFT_LEFT:
                expr.append(" ( ").append(term.left.name).append(" << ").append(term.right.name).append(" ) ");
                break;
            case SHIFT_RIGHT:
                expr.append(" ( ").append(term.left.name).append(" >> ").append(term.right.name).append(" ) ");
                break;
            case AND:
                expr.append(" ( ").append(term.left.name).append(" & ").append(term.right.name).append(" ) ");
                break;
            case OR:
                expr.append(" ( ").append(term.left.name).append(" | ").append(term.right.name).append(" ) ");
                break;
            case XOR:
                expr.append(" ( ").append(term.left.name).append(" ^ ").append(term.right.name).append(" ) ");
                break;
            case REVERSE_BITS:
                expr.append(" reverse ( ").append(term.left.name).append(" ) ");
                break;
            default:
                return "";
        }
        return expr.toString();
    }

    private String resolveTerm(String key) {
        if (key == null) return null;
        if (key.equalsIgnoreCase("initialValue")) return " in ";
        Expression term = this.terms.get(key);
        if (term == null) return null;
        String formula = describeFormula(term);
        if (formula != null && !formula.equals("")) {
            // For example, result = SUM(a, initialValue) renders as " ( a + initialValue ) ". The
            // " a " is replaced by a's own expansion, and then " initialValue " is replaced by "
            // in ". replaceAll rewrites every occurrence, so when both operands name the same
            // variable the left pass already substitutes both.
            if (term.left.kind == Expression.ValueType.variable) {
                String result = this.resolveTerm(term.left.name);
                if (result == null)
                    return null;
                formula = (formula.replaceAll(" " + term.left.name + " ", result));
            }
            // right is null for the unary operations, while left is always dereferenced.
            if (term.right != null) {
                if (term.right.kind == Expression.ValueType.variable) {
                    String result = this.resolveTerm(term.right.name);
                    if (result == null)
                        return null;
                    formula = (formula.replaceAll(" " + term.right.name + " ", result));
                }
            }
            return formula;
        }
        return null;
    }

    String resolveResult() {
        return this.resolveTerm("result");
    }
}
