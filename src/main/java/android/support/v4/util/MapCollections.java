/*
 * Builds live entry, key and value views over any storage a subclass exposes through the abstract
 * col callbacks, which address entries by index with offset 0 for the key and 1 for the value.
 * Walker steps through indexes for all three iterators. The entry set wraps a Walker and hands out
 * Entry objects bound to the index just visited. Removal through an iterator or a view goes
 * through colRemoveAt, and the storage closes the gap by shifting later entries down. Each view is
 * created on its first request and cached in its field.
 */
package android.support.v4.util;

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
abstract class MapCollections<K, V> {
	/**
	 * The three view fields start null and are filled on first use by getEntrySet, getKeySet and
	 * getValues.
	 */
	private Set<Map.Entry<K, V>> entries;
	private Set<K> keys;
	private Collection<V> values;

	protected abstract int colGetSize();

	protected abstract Object colGetEntry(int index, int offset);

	protected abstract int colIndexOfKey(Object key);

	protected abstract int colIndexOfValue(Object value);

	protected abstract Map<K, V> colGetMap();

	protected abstract void colPut(K key, V value);

	protected abstract V colSetValue(int index, V value);

	protected abstract void colRemoveAt(int index);

	protected abstract void colClear();

	/** Walks the entries, returning part offset (0 key, 1 value) of each. */
	private class Walker<T> implements Iterator<T> {
		final int offset;
		/**
		 * The size is captured when the iterator is made; only this iterator's own remove lowers
		 * it.
		 */
		int size = colGetSize();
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
			T result = (T) colGetEntry(index, offset);
			index++;
			canRemove = true;
			return result;
		}

		@Override
		public void remove() {
			if (!canRemove) {
				throw new IllegalStateException();
			}
			// Stepping back makes the next call read the entry that slides into the freed slot.
			// With A, B, C, after next returns B (index 2), remove sets index 1 and size 2,
			// removeAt(1) moves C to slot 1, and next returns C. canRemove blocks a second remove
			// before another next.
			index--;
			size--;
			canRemove = false;
			colRemoveAt(index);
		}
	}

	/** Entry tied to one storage index. */
	private class Entry implements Map.Entry<K, V> {
		/**
		 * The index is fixed at creation, and getKey and getValue read the storage on every call,
		 * so a later setValue shows up here.
		 */
		private final int index;

		Entry(int index) {
			this.index = index;
		}

		@SuppressWarnings("unchecked")
		@Override
		public K getKey() {
			return (K) colGetEntry(index, 0);
		}

		@SuppressWarnings("unchecked")
		@Override
		public V getValue() {
			return (V) colGetEntry(index, 1);
		}

		@Override
		public V setValue(V value) {
			return colSetValue(index, value);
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
			// Key hash XOR value hash, with null hashing to 0, which is the hash Map.Entry
			// requires.
			return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
		}

		@Override
		public String toString() {
			return getKey() + "=" + getValue();
		}
	}

	Set<Map.Entry<K, V>> getEntrySet() {
		if (entries == null) {
			entries = new AbstractSet<Map.Entry<K, V>>() {
				@Override
				public int size() {
					return colGetSize();
				}

				@Override
				public Iterator<Map.Entry<K, V>> iterator() {
					// Offset 0 makes the walker read keys; the key it returns is ignored, and only
					// its advanced index is used.
					final Walker<Object> walker = new Walker<Object>(0);
					return new Iterator<Map.Entry<K, V>>() {
						@Override
						public boolean hasNext() {
							return walker.hasNext();
						}

						@Override
						public Map.Entry<K, V> next() {
							walker.next();
							// walker.next has already moved past the entry, so the entry just
							// visited is at index - 1.
							return new Entry(walker.index - 1);
						}

						@Override
						public void remove() {
							walker.remove();
						}
					};
				}

				@Override
				public boolean contains(Object o) {
					if (!(o instanceof Map.Entry)) {
						return false;
					}
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
					// Finds the slot by key, then compares the stored value with Objects.equals,
					// so a null value only matches a stored null.
					int index = colIndexOfKey(entry.getKey());
					return index >= 0 && Objects.equals(colGetEntry(index, 1), entry.getValue());
				}

				@Override
				public void clear() {
					colClear();
				}
			};
		}
		return entries;
	}

	Set<K> getKeySet() {
		if (keys == null) {
			keys = new AbstractSet<K>() {
				@Override
				public int size() {
					return colGetSize();
				}

				@Override
				public Iterator<K> iterator() {
					return new Walker<K>(0);
				}

				@Override
				public boolean contains(Object o) {
					return colIndexOfKey(o) >= 0;
				}

				@Override
				public boolean remove(Object o) {
					// Looks the key up first, so a key that is not present leaves the storage
					// unchanged and returns false.
					int index = colIndexOfKey(o);
					if (index < 0) {
						return false;
					}
					colRemoveAt(index);
					return true;
				}

				@Override
				public void clear() {
					colClear();
				}
			};
		}
		return keys;
	}

	Collection<V> getValues() {
		if (values == null) {
			values = new AbstractCollection<V>() {
				@Override
				public int size() {
					return colGetSize();
				}

				@Override
				public Iterator<V> iterator() {
					return new Walker<V>(1);
				}

				@Override
				public boolean contains(Object o) {
					return colIndexOfValue(o) >= 0;
				}

				@Override
				public boolean remove(Object o) {
					// Removes only one entry, the one colIndexOfValue reports, even when several
					// entries hold the same value.
					int index = colIndexOfValue(o);
					if (index < 0) {
						return false;
					}
					colRemoveAt(index);
					return true;
				}

				@Override
				public void clear() {
					colClear();
				}
			};
		}
		return values;
	}
}
