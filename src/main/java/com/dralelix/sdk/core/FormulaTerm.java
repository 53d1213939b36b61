package com.dralelix.sdk.core;

class FormulaTerm {
    Expression.OperandKind kind;
    String name;

    FormulaTerm(int value, String name) {
        this.kind = Expression.OperandKind.values()[value];
        this.name = name;
    }
}
