package com.amazon.kinloc;

/**
 * a structure to represent a pair of objects
 */
class Pair<T, U> {
    /**
     * Both fields are final and set once in the constructor.
     */
    public final T left;
    public final U right;

    public Pair(T t, U u) {
        this.left = t;
        this.right = u;
    }
}
