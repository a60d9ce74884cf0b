package org.belrarel.android.common.pool;

/**
 * Objects that support instances pools must implement this interface in order to store a reference to the next item in the
 * pool.
 */
public interface Poolable<T> {
    /**
     * Get the next object in the pool.
     */
    T getNextPoolable();

    /**
     * Store the next object of the pool.
     */
    void setNextPoolable(T element);
}
