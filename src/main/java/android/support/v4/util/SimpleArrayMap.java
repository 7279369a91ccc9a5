/*
 * Stores a map as one flat array of key/value pairs searched linearly with Objects.equals, so null
 * keys and values are allowed and entries keep insertion order. put appends a pair or replaces the
 * value of a key that is already there. removeAt shifts the following pairs down to close the gap.
 * The array grows by doubling and is only reset by clear.
 */
package android.support.v4.util;

import java.util.Map;
import java.util.Objects;

/**
 * Array-backed key/value storage: keys at mArray[2i], values at mArray[2i+1], mSize entries in use.
 */
public class SimpleArrayMap<K, V> {
	/**
	 * The length is twice the entry capacity, and the pairs from mSize on hold null.
	 */
	Object[] mArray = new Object[0];
	int mSize;

	public SimpleArrayMap() {
	}

	/** Index of key, or -1. */
	int indexOfKey(Object key) {
		// Each lookup is O(mSize); i << 1 is the key slot of entry i.
		for (int i = 0; i < mSize; i++) {
			if (Objects.equals(mArray[i << 1], key)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first entry holding value, or -1. */
	int indexOfValue(Object value) {
		for (int i = 0; i < mSize; i++) {
			if (Objects.equals(mArray[(i << 1) + 1], value)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes room for at least minimumCapacity entries. */
	public void ensureCapacity(int minimumCapacity) {
		// Grows only when needed and never shrinks; the copy moves just the mSize used pairs.
		if (mArray.length < minimumCapacity << 1) {
			Object[] grown = new Object[minimumCapacity << 1];
			System.arraycopy(mArray, 0, grown, 0, mSize << 1);
			mArray = grown;
		}
	}

	/** Removes the entry at index and returns its value. */
	@SuppressWarnings("unchecked")
	public V removeAt(int index) {
		V old = (V) mArray[(index << 1) + 1];
		// Moves every later pair down by one pair. With index 1 and mSize 4, four slots are copied
		// from position 4 to position 2. The index is not checked, so it must be in 0 to mSize -
		// 1.
		System.arraycopy(mArray, (index + 1) << 1, mArray, index << 1, (mSize - index - 1) << 1);
		mSize--;
		// Nulls the now-unused last pair so the array keeps no references to removed objects.
		mArray[mSize << 1] = null;
		mArray[(mSize << 1) + 1] = null;
		return old;
	}

	/** Replaces the value at index and returns the old one. */
	@SuppressWarnings("unchecked")
	public V setValueAt(int index, V value) {
		V old = (V) mArray[(index << 1) + 1];
		mArray[(index << 1) + 1] = value;
		return old;
	}

	public V put(K key, V value) {
		int index = indexOfKey(key);
		if (index >= 0) {
			return setValueAt(index, value);
		}
		// The array is full when 2 * mSize reaches its length. From empty this gives room for 4
		// entries (array length 8); at mSize 4 it grows to 8 entries, and then to 16.
		if (mSize << 1 >= mArray.length) {
			ensureCapacity(Math.max(4, mSize * 2));
		}
		mArray[mSize << 1] = key;
		mArray[(mSize << 1) + 1] = value;
		mSize++;
		return null;
	}

	@SuppressWarnings("unchecked")
	public V get(Object key) {
		int index = indexOfKey(key);
		return index >= 0 ? (V) mArray[(index << 1) + 1] : null;
	}

	public V remove(Object key) {
		int index = indexOfKey(key);
		return index >= 0 ? removeAt(index) : null;
	}

	public void clear() {
		// A fresh empty array, so capacity returns to zero and the next put grows it again.
		mArray = new Object[0];
		mSize = 0;
	}

	public int size() {
		return mSize;
	}

	public boolean isEmpty() {
		return mSize == 0;
	}

	public boolean containsKey(Object key) {
		return indexOfKey(key) >= 0;
	}

	public boolean containsValue(Object value) {
		return indexOfValue(value) >= 0;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Map)) {
			return false;
		}
		Map<?, ?> map = (Map<?, ?>) object;
		if (map.size() != mSize) {
			return false;
		}
		for (int i = 0; i < mSize; i++) {
			Object key = mArray[i << 1];
			Object value = mArray[(i << 1) + 1];
			// A null value also needs containsKey, to tell a key mapped to null apart from a key
			// that is missing in the other map.
			if (!Objects.equals(value, map.get(key)) || (value == null && !map.containsKey(key))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
		for (int i = 0; i < mSize; i++) {
			// Sums key hash XOR value hash over the entries, the same sum a Map's hashCode uses,
			// so equal maps get equal hashes.
			result += Objects.hashCode(mArray[i << 1]) ^ Objects.hashCode(mArray[(i << 1) + 1]);
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < mSize; i++) {
			if (i > 0) {
				s.append(", ");
			}
			Object key = mArray[i << 1];
			Object value = mArray[(i << 1) + 1];
			// A key or value that is this map is printed as "(this Map)" instead of calling its
			// own toString again without end.
			s.append(key == this ? "(this Map)" : key).append('=').append(value == this ? "(this Map)" : value);
		}
		return s.append('}').toString();
	}
}
