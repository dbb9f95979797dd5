package weblogic.jdbc.wrapper;

import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;

import weblogic.jdbc.common.internal.ConnectionEnv;

/**
 * Wraps a pooled driver connection. The statements that the driver returns
 * come back as Statement wrappers made with their creation arguments, and
 * each is registered here while it is open.
 */
public class Connection extends JDBCWrapperImpl {
	/**
	 * Null until makeConnection sets it right after the wrapper is made.
	 */
	private ConnectionEnv env = null;

	// statement wrapper -> the wrapper itself, its driver statement, or a StatementHolder of the cache
	private final Map<Statement, Object> statements = new IdentityHashMap<Statement, Object>();

	public static java.sql.Connection makeConnection(java.sql.Connection vendorConn, ConnectionEnv env) {
		// Without the flag, the wrapper implements only the driver's java.sql interfaces.
		Connection conn = (Connection) JDBCWrapperFactory.getWrapper(JDBCWrapperFactory.CONNECTION, vendorConn, false);
		conn.env = env;
		return (java.sql.Connection) conn;
	}

	@Override
	public ConnectionEnv getConnectionEnv() {
		return env;
	}

	public java.sql.Connection getRealConnection() {
		return (java.sql.Connection) vendorObj;
	}

	public void checkConnection() throws SQLException {
		// isClosed is asked of the driver connection itself, not of this wrapper.
		if (getRealConnection().isClosed())
			throw new SQLException("Connection has already been closed");
	}

	/**
	 * The map is keyed by reference, so two wrappers of one driver statement stay separate
	 * entries.
	 */
	public void addStatement(Statement stmt, Object value) {
		synchronized (statements) {
			statements.put(stmt, value);
		}
	}

	public Object removeStatement(Statement stmt) {
		synchronized (statements) {
			return statements.remove(stmt);
		}
	}

	public Object getStatement(Statement stmt) {
		synchronized (statements) {
			return statements.get(stmt);
		}
	}

	/**
	 * Hands a statement that the driver returned to Statement.makeStatement.
	 * The creation arguments are the SQL first when the method takes it, then
	 * either one key argument (auto-generated keys, column indexes or column
	 * names) or the result set type, concurrency and holdability.
	 */
	@Override
	public Object postInvocationHandler(String methodName, Object[] params, Object ret) throws Exception {
		// The base handler runs first, so the call is traced before any wrapping.
		ret = super.postInvocationHandler(methodName, params, ret);
		// Anything but a statement, such as the String from nativeSQL, passes through unwrapped.
		if (!(ret instanceof java.sql.Statement))
			return ret;
		// prepareStatement(sql, 1004, 1007) gives i 1 and n 2, so type 1004, concurrency 1007 and
		// holdability -1; createStatement() leaves everything -1 or null; prepareStatement(sql,
		// new int[] {1}) passes column indexes.
		int i = params.length > 0 && params[0] instanceof String ? 1 : 0;
		int n = params.length - i;
		Object key = n == 1 ? params[i] : null;
		// Arguments go in the order SQL, type, concurrency, holdability, key flag, column indexes,
		// column names; an absent one is -1 or null.
		return Statement.makeStatement((java.sql.Statement) ret, this, i == 1 ? (String) params[0] : null,
				n >= 2 ? (Integer) params[i] : -1, n >= 2 ? (Integer) params[i + 1] : -1,
				n == 3 ? (Integer) params[i + 2] : -1, key instanceof Integer ? (Integer) key : -1,
				key instanceof int[] ? (int[]) key : null, key instanceof String[] ? (String[]) key : null);
	}
}
