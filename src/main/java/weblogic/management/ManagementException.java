package weblogic.management;

/**
 * A management operation failed.
 */
public class ManagementException extends Exception {
	/**
	 * Only a message is carried; no cause is attached.
	 */
	public ManagementException(String message) {
		super(message);
	}
}
