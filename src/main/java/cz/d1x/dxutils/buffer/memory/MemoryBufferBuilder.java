/*
 * Collects the settings for a MemoryBuffer: a strategy that must not be null, a lock mode that
 * defaults to LOCK_BUFFER, and an optional name used by toString. The with methods return this for
 * chaining. build passes the builder itself to the protected constructor, which reads the settings
 * through the package-private getters.
 */
package cz.d1x.dxutils.buffer.memory;

import cz.d1x.dxutils.buffer.Bufferable;
import cz.d1x.dxutils.buffer.FlushLockMode;
import cz.d1x.dxutils.buffer.KeyFlushStrategy;

public class MemoryBufferBuilder<K, V extends Bufferable> {

	private final KeyFlushStrategy<K, V> flushStrategy;

	private FlushLockMode flushLockMode = FlushLockMode.LOCK_BUFFER;

	private String name = null;

	public MemoryBufferBuilder(KeyFlushStrategy<K, V> flushStrategy) {
		if (flushStrategy == null) {
			throw new IllegalArgumentException("Flush strategy cannot be null");
		}
		this.flushStrategy = flushStrategy;
	}

	public MemoryBufferBuilder<K, V> withFlushLockMode(FlushLockMode flushLockMode) {
		this.flushLockMode = flushLockMode;
		return this;
	}

	public MemoryBufferBuilder<K, V> withName(String name) {
		this.name = name;
		return this;
	}

	public MemoryBuffer<K, V> build() {
		return new MemoryBuffer<>(this);
	}

	KeyFlushStrategy<K, V> getFlushStrategy() {
		return flushStrategy;
	}

	FlushLockMode getFlushLockMode() {
		return flushLockMode;
	}

	String getName() {
		return name;
	}
}
