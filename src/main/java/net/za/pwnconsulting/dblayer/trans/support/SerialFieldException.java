package net.za.pwnconsulting.dblayer.trans.support;

/**
 * This is used when there are problems with a SerialField
 *
 */
public class SerialFieldException extends Exception {

	/**
	 * Checked exception, so callers must handle SerialField construction failures.
	 */
	public SerialFieldException(String pMessage) {
		super(pMessage);
	}
}
