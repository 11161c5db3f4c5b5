package cz.d1x.dxutils.buffer;

import java.util.List;

/**
 * Flushes the values of one key; answers false when the values must stay in the buffer.
 */
public interface KeyFlushStrategy<K, V extends Bufferable> {

	/**
	 * Per the tests, a thrown exception also leaves the values buffered.
	 */
	boolean flushKey(K key, List<V> values);

}
