package weblogic.jdbc.wrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Makes the wrapper objects. For a type code and a driver object it returns an
 * instance of a subclass of that type's wrapper class, generated at run time,
 * that also implements the driver object's java.sql interfaces: each interface
 * method that the wrapper class does not implement itself calls the driver
 * object between the wrapper's preInvocationHandler and postInvocationHandler,
 * and a failure goes through its invocationExceptionHandler. One class is
 * generated per wrapper class and driver class, and kept.
 */
public class JDBCWrapperFactory {
	/**
	 * Each code indexes WRAPPER_CLASSES, so the constants and the array must stay in the same
	 * order.
	 */
	public static final int CONNECTION = 0, RESULT_SET = 1, PARAMETER_META_DATA = 2, STATEMENT = 3, CLOB = 4,
			BLOB = 5, REF = 6, STRUCT = 7, ARRAY = 8, NCLOB = 9, SQLXML = 10;

	private static final Class<?>[] WRAPPER_CLASSES = { Connection.class, ResultSet.class, ParameterMetaData.class,
			Statement.class, Clob.class, Blob.class, Ref.class, Struct.class, Array.class, WrapperNClob.class,
			WrapperSQLXML.class };

	/**
	 * Keyed by wrapper class, driver class and the interface flag; list equality compares those
	 * three elements.
	 */
	private static final ConcurrentMap<List<Object>, Class<?>> GENERATED = new ConcurrentHashMap<List<Object>, Class<?>>();

	/**
	 * A new wrapper of the given type for the driver object. With
	 * vendorInterfaces, the wrapper also implements the driver class's other
	 * public interfaces.
	 */
	public static Object getWrapper(int type, Object vendorObj, boolean vendorInterfaces) {
		Class<?> wrapperClass = WRAPPER_CLASSES[type];
		Class<?> vendorClass = vendorObj.getClass();
		// computeIfAbsent generates each class once, even when threads race for the same key.
		Class<?> generated = GENERATED.computeIfAbsent(
				Arrays.<Object> asList(wrapperClass, vendorClass, vendorInterfaces),
				k -> generate(wrapperClass, vendorClass, vendorInterfaces));
		try {
			// The generated class takes the wrapper's no-arg constructor; vendorObj is set only
			// afterwards, so a constructor must not call through to the driver.
			JDBCWrapperImpl wrapper = (JDBCWrapperImpl) generated.getConstructor().newInstance();
			wrapper.vendorObj = vendorObj;
			return wrapper;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create a wrapper for " + vendorClass.getName(), e);
		}
	}

	/**
	 * Wraps a value that a call on the given connection wrapper returned; null
	 * stays null.
	 */
	static Object wrap(int type, Object vendorObj, Object conn) {
		if (vendorObj == null)
			return null;
		JDBCWrapperImpl wrapper = (JDBCWrapperImpl) getWrapper(type, vendorObj, false);
		// A driver connection passed as conn leaves parentConn null, and getConnectionEnv then
		// gives null.
		if (conn instanceof Connection)
			wrapper.parentConn = (Connection) conn;
		return wrapper;
	}

	private static Class<?> generate(Class<?> wrapperClass, Class<?> vendorClass, boolean vendorInterfaces) {
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		addInterfaces(vendorClass, vendorInterfaces, interfaces);
		// Default methods are delegated too, so the driver's own version runs instead of the
		// interface's default body; methods the wrapper class defines are left alone. The class is
		// loaded into a new child of the wrapper's class loader.
		return new ByteBuddy().subclass(wrapperClass).implement(new ArrayList<Class<?>>(interfaces))
				.method(ElementMatchers.isAbstract().or(ElementMatchers.isDefaultMethod())).intercept(MethodDelegation.to(Invoker.class)).make()
				.load(wrapperClass.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded();
	}

	private static void addInterfaces(Class<?> c, boolean vendorInterfaces, Set<Class<?>> into) {
		if (c == null)
			return;
		for (Class<?> i : c.getInterfaces()) {
			// Only public interfaces can be implemented by the generated class; without the flag,
			// only java.sql ones are kept.
			if (Modifier.isPublic(i.getModifiers()) && (vendorInterfaces || i.getName().startsWith("java.sql.")))
				into.add(i);
			// Walked even when the interface is not added, so a java.sql superinterface of a
			// driver interface is still found.
			addInterfaces(i, vendorInterfaces, into);
		}
		// Superclasses add their interfaces too; the set drops repeats and keeps the order they
		// were found in.
		addInterfaces(c.getSuperclass(), vendorInterfaces, into);
	}

	/**
	 * The body of every generated method.
	 */
	public static class Invoker {
		/**
		 * RuntimeType lets the Object result be cast to each method's own return type.
		 */
		@RuntimeType
		public static Object invoke(@This JDBCWrapperImpl wrapper, @Origin Method method,
				@AllArguments Object[] args) throws SQLException {
			String methodName = method.getName();
			// Failures in the pre and post handlers also go to invocationExceptionHandler.
			try {
				wrapper.preInvocationHandler(methodName, args);
				Object ret;
				try {
					// read after preInvocationHandler, which may have re-created the driver object
					ret = method.invoke(wrapper.vendorObj, args);
				} catch (InvocationTargetException e) {
					// Errors pass straight out, bypassing invocationExceptionHandler; the handler
					// gets the driver's own exception, not the reflective wrapper.
					if (e.getCause() instanceof Error)
						throw (Error) e.getCause();
					throw (Exception) e.getCause();
				}
				return wrapper.postInvocationHandler(methodName, args, ret);
			} catch (Exception e) {
				return wrapper.invocationExceptionHandler(methodName, args, e);
			}
		}
	}
}
