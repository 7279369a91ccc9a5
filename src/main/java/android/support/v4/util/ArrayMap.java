/*
 * Makes SimpleArrayMap usable as a java.util.Map by adding the entrySet, keySet and values views
 * and a putAll. The views come from one MapCollections adapter whose col callbacks read mSize and
 * mArray directly and send edits to put, removeAt, setValueAt and clear. Changes made through a
 * view therefore land in the same array the map itself uses, and each view call reads the storage
 * as it is at that moment.
 */
package android.support.v4.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * {@link Map} view over the array storage of {@link SimpleArrayMap}.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V>
{
	/**
	 * Null until a view is first asked for; getCollection fills it.
	 */
	MapCollections<K, V> mCollections;
	/**
	 * Created on first use and cached in field mCollections, so every view method below shares one
	 * instance.
	 */
	private MapCollections<K, V> getCollection()
	{
		if (mCollections == null) {
			mCollections = new MapCollections<K, V>() {
				@Override
				protected int colGetSize()
				{
					return ArrayMap.this.mSize;
				}

				@Override
				protected int colIndexOfValue(Object value)
				{
					return ArrayMap.this.indexOfValue(value);
				}

				@Override
				protected Object colGetEntry(int index, int offset)
				{
					// Entries sit in pairs in mArray, so index 3 with offset 1 reads mArray[7].
					return ArrayMap.this.mArray[(index << 1) + offset];
				}

				@Override
				protected int colIndexOfKey(Object key)
				{
					return ArrayMap.this.indexOfKey(key);
				}

				@Override
				protected Map<K, V> colGetMap()
				{
					return ArrayMap.this;
				}

				@Override
				protected void colPut(K key, V value)
				{
					ArrayMap.this.put(key, value);
				}

				@Override
				protected void colRemoveAt(int index)
				{
					ArrayMap.this.removeAt(index);
				}

				@Override
				protected void colClear()
				{
					ArrayMap.this.clear();
				}

				@Override
				protected V colSetValue(int index, V value)
				{
					return ArrayMap.this.setValueAt(index, value);
				}
			};
		}
		return mCollections;
	}

	@Override
	public Set<Entry<K, V>> entrySet()
	{
		return getCollection().getEntrySet();
	}

	@Override
	public Set<K> keySet()
	{
		return getCollection().getKeySet();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map)
	{
		// Called once with the combined count, mSize plus map.size(), before any put runs.
		ensureCapacity(mSize + map.size());
		// Keys already present only have their value replaced, so the reserved room can exceed
		// what is used; put's own growth check never fires during this loop.
		for (Entry<? extends K, ? extends V> entry: map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Collection<V> values()
	{
		return getCollection().getValues();
	}

}
