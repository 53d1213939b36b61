/*
 * Linear first-match search over an enum's constants or any Iterable, with a caller-given default.
 */
package com.dralelix.sdk.util;

import java.util.function.Predicate;

/**
 * First-match lookups with a default.
 */
public final class Lookup {

    private Lookup() {
    }

    /**
     * The first constant of the enum, in declaration order, that matches; else dflt.
     */
    public static <E extends Enum<E>> E find(Class<E> type, Predicate<? super E> match, E dflt) {
        // getEnumConstants lists constants in declaration order; dflt may be null, and then null
        // means no match.
        for (E e : type.getEnumConstants()) {
            if (match.test(e)) {
                return e;
            }
        }
        return dflt;
    }

    /**
     * The first item that matches; else dflt.
     */
    public static <T> T find(Iterable<T> items, Predicate<? super T> match, T dflt) {
        for (T t : items) {
            if (match.test(t)) {
                return t;
            }
        }
        return dflt;
    }
}
