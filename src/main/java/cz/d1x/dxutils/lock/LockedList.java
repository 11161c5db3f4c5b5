/*
 * Locked wrapper over a List, built with or without an explicit Lock.
 */
package cz.d1x.dxutils.lock;

import java.util.List;

public class LockedList<E> extends Locked<List<E>> {

	public LockedList(List<E> value) {
		super(value);
	}

	public LockedList(Lock lock, List<E> value) {
		super(lock, value);
	}

}
