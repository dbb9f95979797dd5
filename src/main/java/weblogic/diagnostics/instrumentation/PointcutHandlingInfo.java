package weblogic.diagnostics.instrumentation;

/**
 * How a monitor type captures the arguments of a join point: one entry per
 * method argument, null for an argument that is not captured.
 */
public class PointcutHandlingInfo {
	final ValueHandlingInfo[] argumentInfos;

	PointcutHandlingInfo(ValueHandlingInfo[] argumentInfos) {
		// Held as passed; entry i is the i-th declared argument, not counting the instance.
		this.argumentInfos = argumentInfos;
	}
}
