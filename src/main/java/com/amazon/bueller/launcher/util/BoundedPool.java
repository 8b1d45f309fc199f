package com.amazon.bueller.launcher.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple bounded pool of {@link Releasable} objects.
 *
 * @param <T> the type of {@link Releasable} object to pool.
 */
public abstract class BoundedPool<T extends Releasable> implements IPool<T> {
    private final int mMaxCapacity;
    private final List<T> mPool;

    /**
     * Initializes a BoundedPool instance.
     *
     * @param initialCapacity this is the priming size for the pool before any elements need to be
     *                        created.
     * @param maxCapacity this is the maximum number of elements to allow into the pool.
     */
    public BoundedPool(int initialCapacity, int maxCapacity) {
        // A priming size larger than the pool could ever hold is rejected up front.
        // initialCapacity only sizes the backing list; no elements are created here.
        if (initialCapacity > maxCapacity) {
            throw new IllegalArgumentException(
                    "initialCapacity cannot be greater than maxCapacity");
        }

        mMaxCapacity = maxCapacity;
        mPool = new ArrayList<T>(initialCapacity);
    }

    /**
     * Gets the current number of elements in the pool.
     *
     * @return the number of elements currently in the pool.
     */
    public int getCurrentPoolSize() {
        synchronized (mPool) {
            return mPool.size();
        }
    }

    /**
     * Gets the maximum size of the pool.
     *
     * @return the maximum number of elements allowed in the pool.
     */
    public int getMaxCapacity() {
        return mMaxCapacity;
    }

    /**
     * Acquires an object from the pool, or creates a new one if the pool is empty.
     *
     * @return an object.
     */
    @Override
    public T acquire() {
        // The lock covers only the check and removal. create() runs outside it, so a slow factory
        // does not block other threads acquiring or releasing.
        synchronized (mPool) {
            if (!mPool.isEmpty()) {
                return mPool.remove(0);
            }
        }
        return create();
    }

    /**
     * Releases an object and puts it into the pool.  If the pool is full, the specified instance
     * will be released and discarded.
     *
     * @param instance the object to return to the pool.
     */
    @Override
    public void release(T instance) {
        // Instances accepted into the pool are kept unreleased for reuse. Only an instance
        // rejected because the pool is full has release() called, and that call is made outside
        // the lock.
        boolean wasAdded = false;
        synchronized (mPool) {
            if (mPool.size() < mMaxCapacity) {
                mPool.add(instance);
                wasAdded = true;
            }
        }

        if (!wasAdded) {
            instance.release();
        }
    }

    /**
     * This factory method is where you should create a new object of the type for this pool.
     *
     * @return a new object for use in this pool.
     */
    protected abstract T create();
}
