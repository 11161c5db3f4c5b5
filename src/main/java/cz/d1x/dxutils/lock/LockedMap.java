/*
 * Locked wrapper over a Map, built with or without an explicit Lock.
 */
package cz.d1x.dxutils.lock;

import java.util.Map;

public class LockedMap<K, V> extends Locked<Map<K, V>> {

	public LockedMap(Map<K, V> value) {
		super(value);
	}

	public LockedMap(Lock lock, Map<K, V> value) {
		super(lock, value);
	}

}
