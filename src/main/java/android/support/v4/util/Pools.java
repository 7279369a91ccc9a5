/*
 * Keeps a bounded stack of reusable objects. acquire pops the most recently released instance, or
 * returns null when the stack is empty. release pushes an instance unless the stack is full or
 * that same object is already in it. SynchronizedPool runs both operations under one lock.
 */
package android.support.v4.util;

/**
 * Object pools.
 */
public final class Pools {

	/**
	 * A simple object pool.
	 */
	public static class SimplePool<T> {
		/**
		 * Slots 0 to mPoolSize - 1 hold pooled instances, and the array length is the fixed
		 * capacity.
		 */
		private final Object[] mPool;
		private int mPoolSize;

		/**
		 * Creates a pool with the specified max size.
		 *
		 * @param maxPoolSize The max pool size.
		 */
		public SimplePool(int maxPoolSize) {
			// A size of zero or less is rejected, because the pool could never hold anything.
			if (maxPoolSize <= 0) {
				throw new IllegalArgumentException("The max pool size must be > 0");
			}
			mPool = new Object[maxPoolSize];
		}

		/**
		 * Pops an instance which is ready for reuse, or null if none is available in the pool.
		 *
		 * @return An instance.
		 */
		@SuppressWarnings("unchecked")
		public T acquire() {
			// Pops from the top. mPoolSize counts the pooled items; slots from mPoolSize up hold null.
			if (mPoolSize > 0) {
				final int lastPooledIndex = mPoolSize - 1;
				T instance = (T) mPool[lastPooledIndex];
				// Clears the slot so the pool keeps no reference to an instance it has handed out.
				mPool[lastPooledIndex] = null;
				mPoolSize--;
				return instance;
			}
			return null;
		}

		/**
		 * Returns an instance to the pool if it is not full.
		 * @param instance The instance to release.
		 *
		 * @return Whether the instance was put in the pool.
		 *
		 * @throws IllegalStateException If the instance is already in the pool.
		 */
		public boolean release(T instance) {
			// Identity scan over the pooled items; releasing the same object twice throws instead
			// of storing it twice.
			if (isInPool(instance)) {
				throw new IllegalStateException("Already in the pool!");
			}
			if (mPoolSize < mPool.length) {
				mPool[mPoolSize] = instance;
				mPoolSize++;
				return true;
			}
			// When the pool is full the instance is not stored and stays with the caller.
			return false;
		}

		private boolean isInPool(T element) {
			// Compares with ==, so a distinct object that is equal to a pooled one is still
			// accepted. The scan is linear in the number of pooled items.
			for (int i = 0; i < mPoolSize; i++) {
				if (mPool[i] == element) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Synchronized version of {@link SimplePool}.
	 */
	public static class SynchronizedPool<T> extends SimplePool<T> {
		/**
		 * A private lock object, so code that synchronizes on the pool instance itself does not
		 * block acquire or release.
		 */
		private final Object mLock = new Object();

		public SynchronizedPool(int maxPoolSize) {
			super(maxPoolSize);
		}

		@Override
		public T acquire() {
			// Pop and release lock the same private object, so the duplicate check and the insert
			// happen as one step.
			synchronized (mLock) {
				return super.acquire();
			}
		}

		@Override
		public boolean release(T element) {
			synchronized (mLock) {
				return super.release(element);
			}
		}
	}
}
