/*
 * Contract for a buffer that stores Bufferable values under keys, reports what it holds per key,
 * and flushes, removes or clears keys either through a flush or by handing the values back.
 */
package cz.d1x.dxutils.buffer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Buffer<K, V extends Bufferable> {

	FlushLockMode getLockMode();

	void put(K key, V... values);

	void put(K key, Collection<V> values);

	Set<K> keys();

	Map<K, Integer> size();

	List<V> valuesOf(K key);

	boolean isClear();

	boolean flush();

	boolean flush(K... keys);

	boolean clear();

	Map<K, List<V>> clearWithoutFlush();

	boolean remove(K... keys);

	Map<K, List<V>> removeWithoutFlush(K... keys);

}
