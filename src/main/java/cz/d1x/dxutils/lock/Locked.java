/*
 * Guards one value with a read-write lock: every access runs a callback on the value while holding
 * the read or write lock. The lock is released even when the callback throws. Holders built on one
 * shared Lock block each other's writes.
 */
package cz.d1x.dxutils.lock;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holds a value that is read under the read lock and written under the write lock.
 */
public class Locked<T> {

	private final Lock lock;

	private final T value;

	public Locked(T value) {
		this(new Lock(), value);
	}

	public Locked(Lock lock, T value) {
		this.lock = lock;
		this.value = value;
	}

	public void read(Consumer<T> consumer) {
		// The Consumer forms wrap the callback in a Function returning null, so reads and writes
		// each share one locking path through applyUnder.
		readWithReturn(v -> {
			consumer.accept(v);
			return null;
		});
	}

	public <R> R readWithReturn(Function<T, R> function) {
		return applyUnder(lock.readLock(), function);
	}

	public void write(Consumer<T> consumer) {
		writeWithReturn(v -> {
			consumer.accept(v);
			return null;
		});
	}

	public <R> R writeWithReturn(Function<T, R> function) {
		return applyUnder(lock.writeLock(), function);
	}

	private <R> R applyUnder(java.util.concurrent.locks.Lock heldLock, Function<T, R> function) {
		heldLock.lock();
		try {
			return function.apply(value);
		} finally {
			heldLock.unlock();
		}
	}

}
