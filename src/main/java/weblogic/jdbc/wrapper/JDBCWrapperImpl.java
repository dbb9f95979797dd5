package weblogic.jdbc.wrapper;

import java.sql.SQLException;
import java.util.Arrays;

import weblogic.jdbc.common.internal.ConnectionEnv;
import weblogic.jdbc.common.internal.JdbcDebug;

/**
 * The base of the JDBC wrappers: the driver object that a wrapper stands for,
 * and the handlers that every call of the wrapper goes through.
 */
public class JDBCWrapperImpl {
	/**
	 * Set by the factory right after construction; null before that.
	 */
	protected Object vendorObj = null;

	/**
	 * The connection wrapper that a wrapper of a driver value belongs to.
	 */
	Connection parentConn = null;

	public void preInvocationHandler(String methodName, Object[] params) throws Exception {
		// The parameter list is formatted only when FINE is on.
		if (JdbcDebug.JDBCSQL.isDebugEnabled())
			trace(methodName + Arrays.toString(params));
	}

	public Object postInvocationHandler(String methodName, Object[] params, Object ret) throws Exception {
		if (JdbcDebug.JDBCSQL.isDebugEnabled())
			trace(methodName + " returns " + ret);
		return ret;
	}

	/**
	 * Reports a failed call to the application: always throws, an SQLException
	 * as it is and any other exception as the cause of one.
	 */
	public Object invocationExceptionHandler(String methodName, Object[] params, Exception e) throws SQLException {
		if (JdbcDebug.JDBCSQL.isDebugEnabled())
			trace(methodName + " failed: " + e);
		if (e instanceof SQLException)
			throw (SQLException) e;
		throw new SQLException(e.toString(), e);
	}

	public void trace(String s) {
		// The wrapper's own toString is used, since only abstract and default methods reach the
		// driver.
		JdbcDebug.JDBCSQL.debug("[" + this + "] " + s);
	}

	public ConnectionEnv getConnectionEnv() {
		// Only a value wrapped with a connection wrapper has a parent; Connection overrides this.
		return parentConn == null ? null : parentConn.getConnectionEnv();
	}
}
