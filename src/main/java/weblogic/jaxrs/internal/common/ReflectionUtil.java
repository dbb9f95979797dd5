package weblogic.jaxrs.internal.common;

// Creates objects of classes named by string, loaded through the thread's context class loader.
// Failures are not caught here: the callers decide what a missing class means.
public class ReflectionUtil {

	public static Object instantiate(String className) throws Exception {
		// The class needs a public no-argument constructor.
		return instantiate(className, new Class[0], new Object[0]);
	}

	public static Object instantiate(String className, Class[] types,
			Object[] args) throws Exception {
		Class<?> c = Class.forName(className, true, getClassLoader());
		// Only public constructors are found; an exception from the constructor arrives wrapped in
		// InvocationTargetException.
		return c.getConstructor(types).newInstance(args);
	}

	// The thread's context class loader, or this library's when the thread has none.
	static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ReflectionUtil.class.getClassLoader();
	}
}
