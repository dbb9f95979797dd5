package weblogic.diagnostics.instrumentation;

/**
 * How one captured value is recorded: under its name, as its text.
 */
public class ValueHandlingInfo {
	final String name;
	/**
	 * Values with gathered false have a name but are not captured.
	 */
	final boolean gathered;

	ValueHandlingInfo(String name, boolean gathered) {
		this.name = name;
		this.gathered = gathered;
	}
}
