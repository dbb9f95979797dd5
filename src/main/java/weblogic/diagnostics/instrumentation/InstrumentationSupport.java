package weblogic.diagnostics.instrumentation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What instrumented classes call: the monitors by type name, their join
 * points, and the processing before and after each watched call.
 */
public final class InstrumentationSupport {
	/**
	 * Concurrent so that first calls racing on one type still create a single monitor.
	 */
	private static final Map<String, DelegatingMonitor> MONITORS = new ConcurrentHashMap<String, DelegatingMonitor>();

	private InstrumentationSupport() {
	}

	/**
	 * The monitor of the given type; every class that names the type shares
	 * it. A new monitor is off.
	 */
	public static DiagnosticMonitor getMonitor(Class<?> instrumentedClass, String type) {
		// instrumentedClass is not used: monitors are shared by type alone.
		return MONITORS.computeIfAbsent(type, DelegatingMonitor::new);
	}

	public static JoinPoint createJoinPoint(Class<?> instrumentedClass, String fileName, String className,
			String methodName, String signature, int line, Map<String, PointcutHandlingInfo> handlingInfos,
			boolean isStatic) {
		// instrumentedClass, fileName and line are not kept.
		return new JoinPoint(className, methodName, signature, isStatic, handlingInfos);
	}

	public static Map<String, PointcutHandlingInfo> makeMap(String[] types, PointcutHandlingInfo[] infos) {
		Map<String, PointcutHandlingInfo> map = new HashMap<String, PointcutHandlingInfo>();
		// types and infos are parallel; a shorter infos throws ArrayIndexOutOfBoundsException, and
		// a repeated type keeps its last info.
		for (int i = 0; i < types.length; i++)
			map.put(types[i], infos[i]);
		return map;
	}

	/**
	 * The instance and the return value are recorded as they are, so only the
	 * arguments' handling is kept.
	 */
	public static PointcutHandlingInfo createPointcutHandlingInfo(ValueHandlingInfo thisInfo,
			ValueHandlingInfo returnInfo, ValueHandlingInfo[] argumentInfos) {
		return new PointcutHandlingInfo(argumentInfos);
	}

	/**
	 * Values are recorded as their text; the named renderer is not loaded.
	 */
	public static ValueHandlingInfo createValueHandlingInfo(String name, String rendererClassName, boolean sensitive,
			boolean gathered) {
		return new ValueHandlingInfo(name, gathered);
	}

	/**
	 * Captures the call's arguments as text when it begins, under the names
	 * that the enabled monitors' handling gives them.
	 */
	public static void createDynamicJoinPoint(LocalHolder lh) {
		Map<String, String> captured = new LinkedHashMap<String, String>();
		// args[0] holds the instance when the method is not static
		int first = lh.joinPoint.isStatic ? 0 : 1;
		for (DelegatingMonitor m : lh.monitors) {
			PointcutHandlingInfo p = lh.joinPoint.handlingInfos.get(m.getType());
			// Skipped when the arguments were not captured or this monitor type handles none.
			if (lh.args == null || p == null || p.argumentInfos == null)
				continue;
			// Stops at the shorter of the two: an instance method with args [instance, x] and
			// three infos captures only x.
			for (int i = 0; i < p.argumentInfos.length && first + i < lh.args.length; i++) {
				ValueHandlingInfo v = p.argumentInfos[i];
				if (v != null && v.gathered)
					captured.put(v.name, String.valueOf(lh.args[first + i]));
			}
		}
		// An empty map, not null, when nothing was captured.
		lh.capturedArgs = captured;
	}

	public static void preProcess(LocalHolder lh) {
		lh.startTime = System.nanoTime();
	}

	/**
	 * Records the call, with its outcome, in each enabled monitor.
	 */
	public static void postProcess(LocalHolder lh) {
		DelegatingMonitor.Event event = new DelegatingMonitor.Event(lh.joinPoint, lh.capturedArgs, lh.ret, lh.th,
				System.nanoTime() - lh.startTime);
		for (DelegatingMonitor m : lh.monitors)
			m.record(event);
	}

	public static Object convertToObject(int value) {
		return Integer.valueOf(value);
	}

	public static Object convertToObject(boolean value) {
		return Boolean.valueOf(value);
	}
}
