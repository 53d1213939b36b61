/*
 * Holds one operand: its kind, picked by ordinal from Expression.ValueType (an out-of-range type
 * throws), and its name.
 */
package com.dralelix.sdk.core;

class FormulaTerm {
    Expression.ValueType kind;
    String name;

    FormulaTerm(int type, String name) {
        this.kind = Expression.ValueType.values()[type];
        this.name = name;
    }
}
