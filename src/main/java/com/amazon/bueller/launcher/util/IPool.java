package com.amazon.bueller.launcher.util;

/**
 * A generic object pool interface.
 *
 * @param <T> the type of object maintained in the pool.
 */
public interface IPool<T> {

    /**
     * Acquire an object from the pool.
     * 
     * @return an object of type {@link T}.
     */
    T acquire();

    /**
     * Release an object back to the pool and mark it as free.
     * 
     * @param instance to release
     */
    void release(T instance);
}
