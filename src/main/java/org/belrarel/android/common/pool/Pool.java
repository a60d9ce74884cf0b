package org.belrarel.android.common.pool;

/**
 * A simple object pool: objects are acquired from the pool and released back to it by the client.
 * 
 * @param <T>
 *            object type stored in the pool
 */
public interface Pool<T extends Poolable<T>> {
    /**
     * Get an element from the pool.
     */
    T acquire();

    /**
     * Return an element back to the pool.
     */
    void release(T t);
}
