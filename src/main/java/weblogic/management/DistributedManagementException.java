package weblogic.management;

/**
 * A management operation failed on one or more of the servers it was sent to.
 */
public class DistributedManagementException extends ManagementException {
	/**
	 * Only the message is kept; no per-server results are carried.
	 */
	public DistributedManagementException(String message) {
		super(message);
	}
}
