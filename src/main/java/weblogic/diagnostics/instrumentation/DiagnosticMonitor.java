package weblogic.diagnostics.instrumentation;

/**
 * A diagnostic monitor that instrumented code reports to: it has a type name
 * and records nothing until it is enabled.
 */
public interface DiagnosticMonitor {
	String getType();

	/**
	 * Checked once per call, when the call begins.
	 */
	boolean isEnabled();
}
