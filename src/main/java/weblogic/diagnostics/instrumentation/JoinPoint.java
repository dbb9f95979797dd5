package weblogic.diagnostics.instrumentation;

import java.util.Map;

/**
 * A place in an instrumented class (class, method and signature) with the
 * argument handling of each monitor type that watches it.
 */
public class JoinPoint {
	private final String className;
	private final String methodName;
	private final String signature;
	final boolean isStatic;
	/**
	 * Keyed by monitor type; a type with no entry captures no arguments here.
	 */
	final Map<String, PointcutHandlingInfo> handlingInfos;

	JoinPoint(String className, String methodName, String signature, boolean isStatic,
			Map<String, PointcutHandlingInfo> handlingInfos) {
		this.className = className;
		this.methodName = methodName;
		this.signature = signature;
		this.isStatic = isStatic;
		this.handlingInfos = handlingInfos;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		// No separator before the signature, so it reads exactly as given.
		return className + "." + methodName + signature;
	}
}
