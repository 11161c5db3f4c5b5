/*
 * Locked wrapper over a Set, built with or without an explicit Lock.
 */
package cz.d1x.dxutils.lock;

import java.util.Set;

public class LockedSet<E> extends Locked<Set<E>> {

	public LockedSet(Set<E> value) {
		super(value);
	}

	public LockedSet(Lock lock, Set<E> value) {
		super(lock, value);
	}

}
