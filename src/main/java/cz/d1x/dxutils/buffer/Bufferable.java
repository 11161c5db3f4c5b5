package cz.d1x.dxutils.buffer;

/**
 * Value held by a buffer; a value that invokes flush makes its put flush the value's key.
 */
public interface Bufferable {

	/**
	 * True makes the put that adds this value flush that value's key.
	 */
	boolean invokesFlush();

}
