package org.belrarel.android.common.pool;

/**
 * Pool that keeps at most a given number of released elements, chained through their next-poolable
 * references, and has its manager make new ones when none is kept.
 */
public class FinitePool<T extends Poolable<T>> implements Pool<T> {
    private final PoolableManager<T> mManager;
    private final int mLimit;
    private T mRoot;
    private int mPoolCount;

    public FinitePool(PoolableManager<T> manager, int limit) {
        mManager = manager;
        mLimit = limit;
    }

    public T acquire() {
        T element;

        if (mRoot != null) {
            element = mRoot;
            mRoot = element.getNextPoolable();
            element.setNextPoolable(null);
            mPoolCount--;
        } else {
            element = mManager.newInstance();
        }

        mManager.onAcquired(element);
        return element;
    }

    public void release(T element) {
        mManager.onReleased(element);

        if (mPoolCount < mLimit) {
            element.setNextPoolable(mRoot);
            mRoot = element;
            mPoolCount++;
        }
    }
}
