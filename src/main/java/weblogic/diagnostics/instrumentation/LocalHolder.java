package weblogic.diagnostics.instrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The state of one instrumented call while enabled monitors watch it: the
 * captured arguments, then the return value or the throwable.
 */
public class LocalHolder {
	/**
	 * True when at least one enabled monitor has handling for this join point.
	 */
	public boolean argsCapture = false;
	public Object[] args = null;
	public Object ret = null;
	public Throwable th = null;

	final JoinPoint joinPoint;
	final List<DelegatingMonitor> monitors;
	Map<String, String> capturedArgs = null;
	/**
	 * Set by preProcess; read by postProcess for the elapsed time.
	 */
	long startTime = 0;

	private LocalHolder(JoinPoint joinPoint, List<DelegatingMonitor> monitors) {
		this.joinPoint = joinPoint;
		this.monitors = monitors;
	}

	/**
	 * A holder for this call, or null when none of the monitors is enabled,
	 * so that the call then takes no part in diagnostics.
	 */
	public static LocalHolder getInstance(JoinPoint joinPoint, DiagnosticMonitor[] monitors) {
		List<DelegatingMonitor> enabled = null;
		boolean capture = false;
		// Only DelegatingMonitor instances count; other monitors are ignored even when enabled.
		for (DiagnosticMonitor m : monitors) {
			if (m instanceof DelegatingMonitor && m.isEnabled()) {
				if (enabled == null)
					enabled = new ArrayList<DelegatingMonitor>(1);
				enabled.add((DelegatingMonitor) m);
				// The set of monitors is fixed here, at call start; one enabled mid-call does not
				// see this call.
				capture |= joinPoint.handlingInfos.get(m.getType()) != null;
			}
		}
		if (enabled == null)
			return null;
		LocalHolder lh = new LocalHolder(joinPoint, enabled);
		lh.argsCapture = capture;
		return lh;
	}

	/**
	 * Drops the raw arguments once they are captured as text, so the holder
	 * keeps no reference to them while the call runs.
	 */
	public void resetPostBegin() {
		args = null;
	}
}
