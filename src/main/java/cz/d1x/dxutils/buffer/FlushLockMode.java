package cz.d1x.dxutils.buffer;

/**
 * Define how flushing and bulk-operations shall lock buffer and keys
 */
public enum FlushLockMode {

	/**
	 * Lock buffer on write - only one flush can run on whole buffer.
	 */
	LOCK_BUFFER,

	/**
	 * Lock key on write - only flush specific key is locked.
	 */
	LOCK_KEY,

	/**
	 * No lock on write - all operations may be run in parallel.
	 */
	NO_LOCK

}
