package android.support.v4.c;

import java.util.Map;
import java.util.Objects;

/**
 * Array-backed key/value storage: keys at g[2i], values at g[2i+1], h entries in use.
 */
public class e<K, V> {
	Object[] g = new Object[0];
	int h;

	public e() {
	}

	/** Index of key, or -1. */
	int a(Object key) {
		for (int i = 0; i < h; i++) {
			if (Objects.equals(g[i << 1], key)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first entry holding value, or -1. */
	int b(Object value) {
		for (int i = 0; i < h; i++) {
			if (Objects.equals(g[(i << 1) + 1], value)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes room for at least minimumCapacity entries. */
	public void a(int minimumCapacity) {
		if (g.length < minimumCapacity << 1) {
			Object[] grown = new Object[minimumCapacity << 1];
			System.arraycopy(g, 0, grown, 0, h << 1);
			g = grown;
		}
	}

	/** Removes the entry at index and returns its value. */
	@SuppressWarnings("unchecked")
	public V d(int index) {
		V old = (V) g[(index << 1) + 1];
		System.arraycopy(g, (index + 1) << 1, g, index << 1, (h - index - 1) << 1);
		h--;
		g[h << 1] = null;
		g[(h << 1) + 1] = null;
		return old;
	}

	/** Replaces the value at index and returns the old one. */
	@SuppressWarnings("unchecked")
	public V a(int index, V value) {
		V old = (V) g[(index << 1) + 1];
		g[(index << 1) + 1] = value;
		return old;
	}

	public V put(K key, V value) {
		int index = a((Object) key);
		if (index >= 0) {
			return a(index, value);
		}
		if (h << 1 >= g.length) {
			a(Math.max(4, h * 2));
		}
		g[h << 1] = key;
		g[(h << 1) + 1] = value;
		h++;
		return null;
	}

	@SuppressWarnings("unchecked")
	public V get(Object key) {
		int index = a(key);
		return index >= 0 ? (V) g[(index << 1) + 1] : null;
	}

	public V remove(Object key) {
		int index = a(key);
		return index >= 0 ? d(index) : null;
	}

	public void clear() {
		g = new Object[0];
		h = 0;
	}

	public int size() {
		return h;
	}

	public boolean isEmpty() {
		return h == 0;
	}

	public boolean containsKey(Object key) {
		return a(key) >= 0;
	}

	public boolean containsValue(Object value) {
		return b(value) >= 0;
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
		if (map.size() != h) {
			return false;
		}
		for (int i = 0; i < h; i++) {
			Object key = g[i << 1];
			Object value = g[(i << 1) + 1];
			if (!Objects.equals(value, map.get(key)) || (value == null && !map.containsKey(key))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
		for (int i = 0; i < h; i++) {
			result += Objects.hashCode(g[i << 1]) ^ Objects.hashCode(g[(i << 1) + 1]);
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < h; i++) {
			if (i > 0) {
				s.append(", ");
			}
			Object key = g[i << 1];
			Object value = g[(i << 1) + 1];
			s.append(key == this ? "(this Map)" : key).append('=').append(value == this ? "(this Map)" : value);
		}
		return s.append('}').toString();
	}
}
