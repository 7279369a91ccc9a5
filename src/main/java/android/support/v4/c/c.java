package android.support.v4.c;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Live entry, key and value views over index-based map storage that subclasses expose.
 */
abstract class c<K, V> {
	private Set<Map.Entry<K, V>> entries;
	private Set<K> keys;
	private Collection<V> values;

	protected abstract int a();

	protected abstract Object a(int index, int offset);

	protected abstract int a(Object key);

	protected abstract int b(Object value);

	protected abstract Map<K, V> b();

	protected abstract void a(K key, V value);

	protected abstract V a(int index, V value);

	protected abstract void a(int index);

	protected abstract void c();

	/** Walks the entries, returning part offset (0 key, 1 value) of each. */
	private class Walker<T> implements Iterator<T> {
		final int offset;
		int size = a();
		int index;
		boolean canRemove;

		Walker(int offset) {
			this.offset = offset;
		}

		@Override
		public boolean hasNext() {
			return index < size;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			T result = (T) a(index, offset);
			index++;
			canRemove = true;
			return result;
		}

		@Override
		public void remove() {
			if (!canRemove) {
				throw new IllegalStateException();
			}
			index--;
			size--;
			canRemove = false;
			a(index);
		}
	}

	/** Entry tied to one storage index. */
	private class Entry implements Map.Entry<K, V> {
		private final int index;

		Entry(int index) {
			this.index = index;
		}

		@SuppressWarnings("unchecked")
		@Override
		public K getKey() {
			return (K) a(index, 0);
		}

		@SuppressWarnings("unchecked")
		@Override
		public V getValue() {
			return (V) a(index, 1);
		}

		@Override
		public V setValue(V value) {
			return a(index, value);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry)) {
				return false;
			}
			Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
			return Objects.equals(getKey(), other.getKey()) && Objects.equals(getValue(), other.getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
		}

		@Override
		public String toString() {
			return getKey() + "=" + getValue();
		}
	}

	Set<Map.Entry<K, V>> d() {
		if (entries == null) {
			entries = new AbstractSet<Map.Entry<K, V>>() {
				@Override
				public int size() {
					return a();
				}

				@Override
				public Iterator<Map.Entry<K, V>> iterator() {
					final Walker<Object> keys = new Walker<Object>(0);
					return new Iterator<Map.Entry<K, V>>() {
						@Override
						public boolean hasNext() {
							return keys.hasNext();
						}

						@Override
						public Map.Entry<K, V> next() {
							keys.next();
							return new Entry(keys.index - 1);
						}

						@Override
						public void remove() {
							keys.remove();
						}
					};
				}

				@Override
				public boolean contains(Object o) {
					if (!(o instanceof Map.Entry)) {
						return false;
					}
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
					int index = a(entry.getKey());
					return index >= 0 && Objects.equals(a(index, 1), entry.getValue());
				}

				@Override
				public void clear() {
					c();
				}
			};
		}
		return entries;
	}

	Set<K> e() {
		if (keys == null) {
			keys = new AbstractSet<K>() {
				@Override
				public int size() {
					return a();
				}

				@Override
				public Iterator<K> iterator() {
					return new Walker<K>(0);
				}

				@Override
				public boolean contains(Object o) {
					return a(o) >= 0;
				}

				@Override
				public boolean remove(Object o) {
					int index = a(o);
					if (index < 0) {
						return false;
					}
					a(index);
					return true;
				}

				@Override
				public void clear() {
					c();
				}
			};
		}
		return keys;
	}

	Collection<V> f() {
		if (values == null) {
			values = new AbstractCollection<V>() {
				@Override
				public int size() {
					return a();
				}

				@Override
				public Iterator<V> iterator() {
					return new Walker<V>(1);
				}

				@Override
				public boolean contains(Object o) {
					return b(o) >= 0;
				}

				@Override
				public boolean remove(Object o) {
					int index = b(o);
					if (index < 0) {
						return false;
					}
					a(index);
					return true;
				}

				@Override
				public void clear() {
					c();
				}
			};
		}
		return values;
	}
}
