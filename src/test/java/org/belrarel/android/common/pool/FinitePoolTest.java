/*
 * Checks FinitePool with a limit of 2, using a manager that counts creations and flags items in
 * use. Three acquires create three items, and releasing all three keeps only the first two. Those
 * two come back last-released first, and one more acquire creates a new item.
 */
package org.belrarel.android.common.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FinitePoolTest {
	static class Item implements Poolable<Item> {
		Item mNext;
		boolean mInUse;

		public Item getNextPoolable() {
			return mNext;
		}

		public void setNextPoolable(Item element) {
			mNext = element;
		}
	}

	private int mCreated;

	private final PoolableManager<Item> mManager = new PoolableManager<Item>() {
		public Item newInstance() {
			mCreated++;
			return new Item();
		}

		public void onAcquired(Item element) {
			element.mInUse = true;
		}

		public void onReleased(Item element) {
			element.mInUse = false;
		}
	};

	@Test
	public void reusesReleasedElementsUpToItsLimit() {
		final Pool<Item> pool = new FinitePool<Item>(mManager, 2);
		final Item a = pool.acquire(), b = pool.acquire(), c = pool.acquire();
		assertEquals(3, mCreated);
		assertEquals(true, c.mInUse);
		pool.release(a);
		pool.release(b);
		pool.release(c);
		assertEquals(false, c.mInUse);

		// The pool acts as a stack: b was released after a, so it comes out first. c was over the
		// limit and was not kept.
		assertSame(b, pool.acquire());
		assertSame(a, pool.acquire());
		assertEquals(true, a.mInUse);
		assertEquals(3, mCreated);
		pool.acquire();
		assertEquals(4, mCreated);
	}
}
