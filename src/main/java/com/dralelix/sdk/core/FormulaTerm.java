package com.dralelix.sdk.core;

class FormulaTerm {
    Expression.ValueType kind;
    String name;

    FormulaTerm(int value, String name) {
        this.kind = Expression.ValueType.values()[value];
        this.name = name;
    }
}
