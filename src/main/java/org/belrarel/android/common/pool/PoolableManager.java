package org.belrarel.android.common.pool;

/**
 * Creates {@link Poolable} instances for a pool and is notified when they are acquired or released.
 */
public interface PoolableManager<T extends Poolable<T>> {
    /**
     * User-supplied factory to create new instances.
     */
    T newInstance();

    /**
     * This method is called when an element is acquired from the pool.
     */
    void onAcquired(T element);

    /**
     * This method is called when an element is released back to the pool.
     */
    void onReleased(T element);
}
