/*
 * Binary formula node holding two FormulaTerm operands, an Operation and a label.
 */
package com.dralelix.sdk.core;

class Expression
{
    Operation operation;
    String label;
    FormulaTerm left;
    FormulaTerm right;

    enum ValueType
    {
        variable,
        number
    }

    enum Operation
    {
        SUM,
        SUB,
        MULTIPLY,
        DIVIDE,
        POW,
        SQRT,
        SHIFT_LEFT,
        SHIFT_RIGHT,
        AND,
        OR,
        XOR,
        REVERSE_BITS
    }

    Expression(FormulaTerm left, FormulaTerm right, int operation, String label)
    {
        this.left = left;
        this.right = right;
        // The int is an ordinal into Operation, from 0 for SUM through 11 for REVERSE_BITS; any
        // other value throws ArrayIndexOutOfBoundsException.
        this.operation = Operation.values()[operation];
        this.label = label;
    }
}
