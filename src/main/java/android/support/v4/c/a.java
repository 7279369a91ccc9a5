package android.support.v4.c;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * {@link Map} view over the array storage of {@link e}.
 */
public class a<K, V> extends e<K, V> implements Map<K, V>
{
	c<K, V> a;
	/**
	 * Created on first use and cached in field a, so every view method below shares one instance.
	 */
	private c<K, V> b()
	{
		if (a == null) {
			a = new c<K, V>() {
				@Override
				protected int a()
				{
					return a.this.h;
				}

				@Override
				protected int b(Object key)
				{
					return a.this.b(key);
				}

				@Override
				protected Object a(int index, int offset)
				{
					// Entries sit in pairs in g, so index 3 with offset 1 reads g[7].
					return a.this.g[(index << 1) + offset];
				}

				@Override
				protected int a(Object key)
				{
					return a.this.a(key);
				}

				@Override
				protected Map<K, V> b()
				{
					return a.this;
				}

				@Override
				protected void a(K key, V value)
				{
					a.this.put(key, value);
				}

				@Override
				protected void a(int index)
				{
					a.this.d(index);
				}

				@Override
				protected void c()
				{
					a.this.clear();
				}

				@Override
				protected V a(int index, V value)
				{
					return a.this.a(index, value);
				}
			};
		}
		return a;
	}

	@Override
	public Set<Entry<K, V>> entrySet()
	{
		return b().d();
	}

	@Override
	public Set<K> keySet()
	{
		return b().e();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map)
	{
		// Called once with the combined count, h plus map.size(), before any put runs.
		a(h + map.size());
		for (Entry<? extends K, ? extends V> entry: map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Collection<V> values()
	{
		return b().f();
	}

}
