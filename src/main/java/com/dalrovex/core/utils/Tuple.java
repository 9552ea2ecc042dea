/*
 * Pairs two values of any types in public, reassignable fields.
 */
package com.dalrovex.core.utils;

/**
 * A mutable pair.
 */
public class Tuple<X, Y> {
    public X x;
    public Y y;

    public Tuple(X x, Y y) {
        this.x = x;
        this.y = y;
    }
}
