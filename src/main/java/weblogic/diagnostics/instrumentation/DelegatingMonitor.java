package weblogic.diagnostics.instrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The monitor that instrumented classes share under one type name. It is off
 * until enabled; while on, every instrumented call records one event, kept
 * here for callers to read.
 */
public class DelegatingMonitor implements DiagnosticMonitor {
	private final String type;
	/**
	 * Volatile so a change from one thread is seen by instrumented calls on other threads without
	 * locking.
	 */
	private volatile boolean enabled = false;
	/**
	 * Guarded by its own lock; it grows with every recorded event and is never trimmed.
	 */
	private final List<Event> events = new ArrayList<Event>();

	/**
	 * Package-private: monitors come from InstrumentationSupport.getMonitor, one per type.
	 */
	DelegatingMonitor(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * A copy of the events recorded so far, oldest first.
	 */
	public List<Event> getEvents() {
		synchronized (events) {
			// Copied under the lock so callers can iterate while calls keep recording.
			return new ArrayList<Event>(events);
		}
	}

	void record(Event event) {
		synchronized (events) {
			// Does not check enabled; LocalHolder.getInstance picks only monitors enabled when the
			// call begins.
			events.add(event);
		}
	}

	/**
	 * One instrumented call: where it was, the captured arguments as text,
	 * how it ended and how long it took.
	 */
	public static class Event {
		public final JoinPoint joinPoint;
		public final Map<String, String> arguments;
		public final Object returnValue;
		public final Throwable throwable;
		public final long elapsedNanos;

		Event(JoinPoint joinPoint, Map<String, String> arguments, Object returnValue, Throwable throwable,
				long elapsedNanos) {
			this.joinPoint = joinPoint;
			this.arguments = arguments;
			this.returnValue = returnValue;
			this.throwable = throwable;
			this.elapsedNanos = elapsedNanos;
		}

		@Override
		public String toString() {
			// A call that threw shows the throwable; otherwise its return value, null for void.
			return joinPoint + " " + arguments + (throwable != null ? " threw " + throwable : " returned " + returnValue);
		}
	}
}
