/*
 * Keeps Bufferable values in memory as a map from key to list, with the map and each list in their
 * own Locked wrapper. A put appends to the key's list, and flushes that key when any added value
 * invokes a flush. A flush drains a copy of each list and passes it to the KeyFlushStrategy under
 * the locking chosen by FlushLockMode. A failed batch goes back ahead of newer values. Removal
 * takes keys out of the map before flushing them, and the WithoutFlush variants return the drained
 * values instead.
 */
package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Buffer;
import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.FlushLockMode;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;
import cz.d1x.dxutils.lock.LockedCollections;
import cz.d1x.dxutils.lock.LockedList;
import cz.d1x.dxutils.lock.LockedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryBuffer<K, V extends Bufferable> implements Buffer<K, V> {

	/**
	 * Keys leave this map only through remove and clear; a flush just empties their lists.
	 */
	private final LockedMap<K, LockedList<V>> valuesMap = LockedCollections.newHashMap();

	private final KeyFlushStrategy<K, V> flushStrategy;

	private final FlushLockMode flushLockMode;

	private final String name;

	protected MemoryBuffer(MemoryBufferBuilder<K, V> builder) {
		flushStrategy = builder.getFlushStrategy();
		flushLockMode = builder.getFlushLockMode();
		name = builder.getName();
	}

	@Override
	public FlushLockMode getLockMode() {
		return flushLockMode;
	}

	@Override
	public void put(K key, V... values) {
		put(key, Arrays.asList(values));
	}

	@Override
	public void put(K key, Collection<V> values) {
		// try read and write in inner lock mode
		LockedList<V> lockedValues = valuesMap.readWithReturn(map -> {
			LockedList<V> innerLockedValues = map.get(key);
			// For an existing key, values are appended under the list's own write while the map is
			// only read, so such puts never write to valuesMap.
			if (innerLockedValues != null) {
				innerLockedValues.write(v -> v.addAll(values));
			}
			return innerLockedValues;
		});

		// if not success, then write in outer lock mode
		if (lockedValues == null) {
			valuesMap.write(map -> {
				// Checked again because another put may have added the key between the read above
				// and this write.
				LockedList<V> innerLockedValues = map.get(key);
				if (innerLockedValues == null) {
					map.put(key, newValuesList(values));
				} else {
					innerLockedValues.write(v -> v.addAll(values));
				}
			});
		}

		// Runs after the values are stored, and flush(key) sends every value held for that key,
		// including ones put earlier.
		if (values.stream().anyMatch(Bufferable::invokesFlush)) {
			flush(key);
		}
	}

	@Override
	public Set<K> keys() {
		return valuesMap.readWithReturn(map -> new HashSet<>(map.keySet()));
	}

	@Override
	public Map<K, Integer> size() {
		// Keys whose lists were flushed still appear here, with size 0.
		Map<K, Integer> sizes = new HashMap<>();
		valuesMap.read(map -> map.keySet().forEach(key -> {
			LockedList<V> lockedValues = map.get(key);
			int size = lockedValues.readWithReturn(List::size);
			sizes.put(key, size);
		}));
		return sizes;
	}

	@Override
	public List<V> valuesOf(K key) {
		return valuesMap.readWithReturn(map -> {
			LockedList<V> lockedValues = map.get(key);
			// An unknown key gives null, while a flushed key gives an empty list.
			if (lockedValues == null) {
				return null;
			}
			return lockedValues.readWithReturn(ArrayList::new);
		});
	}

	@Override
	public boolean isClear() {
		// Flushed keys stay with emptied lists, so the buffer is clear when no list holds a value.
		return valuesMap.readWithReturn(map -> map.values().stream().allMatch(values -> values.readWithReturn(List::isEmpty)));
	}

	@Override
	public boolean flush() {
		return flushKeys(null);
	}

	@Override
	public boolean flush(K... keys) {
		return flushKeys(Arrays.asList(keys));
	}

	@Override
	public boolean clear() {
		return removeKeys(null);
	}

	@Override
	public Map<K, List<V>> clearWithoutFlush() {
		return removeKeysWithoutFlush(null);
	}

	@Override
	public boolean remove(K... keys) {
		return removeKeys(Arrays.asList(keys));
	}

	@Override
	public Map<K, List<V>> removeWithoutFlush(K... keys) {
		return removeKeysWithoutFlush(Arrays.asList(keys));
	}

	@Override
	public String toString() {
		// Falls back to Object's identity string when the builder set no name.
		return name != null ? name : super.toString();
	}

	private boolean flushKeys(Collection<K> keys) {
		// Only set to false, so one failed key does not stop the remaining keys from being
		// flushed.
		AtomicBoolean allFlushesOk = new AtomicBoolean(true);

		// Keys are read once, so keys added during the flush wait for the next one; a requested
		// key that is absent gives a null list, which flushValues counts as success.
		Collection<K> keysToFlush = valuesMap.readWithReturn(map -> resolveKeys(keys, map));

		keysToFlush.forEach(key -> {

			LockedList<V> lockedValues = valuesMap.readWithReturn(map -> map.get(key));

			flushValues(key, lockedValues, allFlushesOk);
		});

		return allFlushesOk.get();
	}

	private boolean removeKeys(Collection<K> keys) {
		AtomicBoolean allRemovesOk = new AtomicBoolean(true);

		Collection<K> keysToRemove = valuesMap.readWithReturn(map -> resolveKeys(keys, map));

		keysToRemove.forEach(key -> {

			// The key leaves the map before its values are flushed; if that flush fails,
			// returnValuesToMap creates the key again.
			LockedList<V> lockedValues = valuesMap.writeWithReturn(map -> map.remove(key));

			flushValues(key, lockedValues, allRemovesOk);
		});

		return allRemovesOk.get();
	}

	private Map<K, List<V>> removeKeysWithoutFlush(Collection<K> keys) {
		Map<K, List<V>> returnedValues = new HashMap<>();

		Collection<K> keysToRemove = valuesMap.readWithReturn(map -> resolveKeys(keys, map));

		keysToRemove.forEach(key -> {

			// An absent key yields an empty copy and is left out, so removing keys a and b where
			// only a holds values returns a map with a alone.
			List<V> removedValuesCopy = valuesMap.writeWithReturn(map -> copyValuesAndClear(map.remove(key)));

			if (!removedValuesCopy.isEmpty()) {
				returnedValues.put(key, removedValuesCopy);
			}
		});

		return returnedValues;
	}

	private boolean flushValues(K key, LockedList<V> lockedValues, AtomicBoolean allOk) {
		if (lockedValues == null) {
			return true;
		}

		// The list is emptied before the strategy runs, so puts made during the flush land in the
		// emptied list and are not part of this batch.
		List<V> values = copyValuesAndClear(lockedValues);

		if (values.isEmpty()) {
			return true;
		}

		boolean flushed = false;
		try {
			// LOCK_BUFFER holds the write on valuesMap and on the list around the strategy,
			// LOCK_KEY only the write on the list, and NO_LOCK neither.
			switch (flushLockMode) {
				case LOCK_BUFFER:
					flushed = valuesMap.writeWithReturn(map -> lockedValues.writeWithReturn(v -> flushStrategy.flushKey(key, values)));
					break;

				case LOCK_KEY:
					flushed = lockedValues.writeWithReturn(v -> flushStrategy.flushKey(key, values));
					break;

				case NO_LOCK:
					flushed = flushStrategy.flushKey(key, values);
					break;
			}

			return flushed;

		} finally {
			// Also reached when flushKey throws: the batch is put back and allOk is cleared before
			// the exception propagates.
			if (!flushed) {
				returnValuesToMap(key, values);
				allOk.set(false);
			}
		}
	}

	private Collection<K> resolveKeys(Collection<K> keysParam, Map<K, LockedList<V>> valuesMap) {
		// Null means every key present now; a given collection is used as is, so a repeated key is
		// flushed once and then finds an empty list.
		if (keysParam == null) {
			keysParam = new HashSet<>(valuesMap.keySet());
		}
		return keysParam;
	}

	private List<V> copyValuesAndClear(LockedList<V> lockedValues) {
		if (lockedValues == null) {
			return new ArrayList<>();
		} else {
			return lockedValues.writeWithReturn(values -> {
				List<V> valuesCopy = new ArrayList<>(values);
				values.clear();
				return valuesCopy;
			});
		}
	}

	// puts not flushed values back in front of the values added in the meantime
	private void returnValuesToMap(K key, List<V> values) {
		// Example: batch [a, b] fails after c was put, so the list becomes [a, b, c]; a key that
		// was removed meanwhile is created again holding [a, b].
		valuesMap.write(map -> {
			LockedList<V> currentValues = map.get(key);
			if (currentValues == null) {
				map.put(key, newValuesList(values));

			} else {
				currentValues.write(v -> {
					List<V> actualValues = new ArrayList<>(v);
					v.clear();
					v.addAll(values);
					v.addAll(actualValues);
				});
			}
		});
	}

	private LockedList<V> newValuesList(Collection<V> values) {
		LockedList<V> list = LockedCollections.newArrayList();
		list.write(l -> l.addAll(values));
		return list;
	}

}
