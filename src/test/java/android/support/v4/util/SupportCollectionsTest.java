/*
 * Checks that ArrayMap behaves as a java.util.Map, and that its key, value and entry views are
 * live and write through to it. The pool test expects a synchronized pool of size one to return
 * null when empty and to throw on a second release of the same object. When full it must return
 * false, and a size of 0 must be rejected.
 */
package android.support.v4.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.junit.Test;

public class SupportCollectionsTest {
	@Test
	public void arrayMapWorksAsMap() {
		ArrayMap<String, Integer> m = new ArrayMap<>();
		m.put("one", 1);
		m.put("two", 2);
		m.put(null, 0);
		assertEquals(Integer.valueOf(2), m.get("two"));
		assertEquals(Integer.valueOf(0), m.get(null));
		// put returns the replaced value 1, and the size stays 3 because the key already existed.
		assertEquals(Integer.valueOf(1), m.put("one", 11));
		assertEquals(3, m.size());
		assertEquals(Integer.valueOf(0), m.remove(null));
		assertNull(m.get(null));

		Map<String, Integer> more = new HashMap<>();
		more.put("three", 3);
		more.put("two", 22);
		m.putAll(more);
		Map<String, Integer> expected = new HashMap<>();
		expected.put("one", 11);
		expected.put("two", 22);
		expected.put("three", 3);
		// Map equality compares contents only, so ArrayMap's order does not matter. putAll has
		// overwritten "two" with 22.
		assertEquals(expected, m);
		assertEquals(expected.entrySet(), m.entrySet());
		assertEquals(expected.keySet(), m.keySet());
		assertTrue(m.values().contains(22));
	}

	@Test
	public void viewsAreLiveAndWriteThrough() {
		ArrayMap<String, Integer> m = new ArrayMap<>();
		m.put("a", 1);
		m.put("b", 2);
		m.put("c", 3);
		for (Map.Entry<String, Integer> e : m.entrySet()) {
			if (e.getKey().equals("b")) e.setValue(20);
		}
		assertEquals(Integer.valueOf(20), m.get("b"));
		m.keySet().remove("a");
		assertFalse(m.containsKey("a"));
		for (Iterator<Integer> it = m.values().iterator(); it.hasNext(); ) {
			// Unboxing the Integer makes == compare numbers, not object identity.
			if (it.next() == 3) it.remove();
		}
		assertEquals(1, m.size());
		assertTrue(m.containsValue(20));
		try {
			m.keySet().add("x");
			fail("keySet must refuse add");
		} catch (UnsupportedOperationException expected) {
		}
		m.values().clear();
		assertTrue(m.isEmpty());
	}

	@Test
	public void poolsRefuseDoubleReleaseAndFullPool() {
		// The assignment compiles because SynchronizedPool is a SimplePool.
		Pools.SimplePool<Object> pool = new Pools.SynchronizedPool<>(1);
		Object first = new Object();
		assertNull(pool.acquire());
		assertTrue(pool.release(first));
		try {
			pool.release(first);
			fail("double release must throw");
		} catch (IllegalStateException expected) {
		}
		// Releasing into a full pool is expected to return false rather than throw.
		assertFalse(pool.release(new Object()));
		assertSame(first, pool.acquire());
		assertNull(pool.acquire());
		try {
			new Pools.SimplePool<Object>(0);
			fail("a pool of size 0 must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
