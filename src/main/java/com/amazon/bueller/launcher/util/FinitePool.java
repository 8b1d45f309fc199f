package com.amazon.bueller.launcher.util;

import java.util.ArrayList;

/**
 * FinitePool creates a pool to recycle free instances of a particular type of object.
 */
public class FinitePool<T> implements IPool<T> {

    /**
     * Factory interface to create new instances of type T for the pool.
     * 
     * @param <T> the type of object to pool.
     */
    public interface Factory<T> {

        /**
         * Create a new instance to be added to the pool.
         * 
         * @return the new instance of T
         */
        T create();
    }

    private final ArrayList<T> mItemPool;
    private final Factory<T> mItemFactory;
    private final int mPoolSize;

    /**
     * Creates a finite pool.
     * 
     * @param poolSize the maximum number of objects of type T to allow in the pool
     * @param itemFactory the factory to use for creating instances
     */
    public FinitePool(int poolSize, Factory<T> itemFactory) {
        // A negative poolSize makes the ArrayList constructor throw. A poolSize of zero means
        // release() never keeps anything, so every acquire() goes to the factory.
        mItemFactory = itemFactory;
        mPoolSize = poolSize;
        mItemPool = new ArrayList<T>(poolSize);
    }

    /**
     * Acquire a recycled instance of type T if one is available or create a new instance.
     */
    @Override
    public T acquire() {
        synchronized (mItemPool) {
            if (!mItemPool.isEmpty()) {
                return mItemPool.remove(0);
            }
        }
        // The factory runs outside the lock, so concurrent callers are not serialized behind
        // instance creation.
        return mItemFactory.create();
    }

    /**
     * Release T back to the pool.  This will make it available to be returned when acquire() is
     * called; if the pool is full, the instance is dropped.
     */
    @Override
    public void release(T releasedInstance) {
        synchronized (mItemPool) {
            // An instance dropped because the pool is full gets no cleanup call and is simply left
            // for garbage collection.
            if (mItemPool.size() < mPoolSize) {
                mItemPool.add(releasedInstance);
            }
        }
    }
}
