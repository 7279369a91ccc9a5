package android.support.v4.c;

/**
 * Object pools.
 */
public final class d {

	/**
	 * A simple object pool.
	 */
	public static class a<T> {
		private final Object[] a;
		private int b;

		/**
		 * Creates a pool with the specified max size.
		 *
		 * @param maxPoolSize The max pool size.
		 */
		public a(int maxPoolSize) {
			if (maxPoolSize <= 0) {
				throw new IllegalArgumentException("The max pool size must be > 0");
			}
			a = new Object[maxPoolSize];
		}

		/**
		 * Pops an instance which is ready for reuse, or null if none is available in the pool.
		 *
		 * @return An instance.
		 */
		@SuppressWarnings("unchecked")
		public T a() {
			// Pops from the top. b counts the pooled items, and slots at b and above hold null.
			if (b > 0) {
				final int lastPooledIndex = b - 1;
				T instance = (T) a[lastPooledIndex];
				// Clears the slot so the pool keeps no reference to an instance it has handed out.
				a[lastPooledIndex] = null;
				b--;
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
		public boolean a(T instance) {
			// Identity scan over the pooled items; releasing the same object twice throws instead
			// of storing it twice.
			if (b(instance)) {
				throw new IllegalStateException("Already in the pool!");
			}
			if (b < a.length) {
				a[b] = instance;
				b++;
				return true;
			}
			// When the pool is full the instance is not stored and stays with the caller.
			return false;
		}

		private boolean b(T element) {
			for (int i = 0; i < b; i++) {
				if (a[i] == element) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Synchronized version of {@link a}.
	 */
	public static class b<T> extends a<T> {
		private final Object a = new Object();

		public b(int maxPoolSize) {
			super(maxPoolSize);
		}

		@Override
		public T a() {
			// Pop and release lock the same private object, so the duplicate check and the insert
			// happen as one step.
			synchronized (a) {
				return super.a();
			}
		}

		@Override
		public boolean a(T element) {
			synchronized (a) {
				return super.a(element);
			}
		}
	}
}
