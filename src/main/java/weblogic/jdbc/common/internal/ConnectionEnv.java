package weblogic.jdbc.common.internal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import weblogic.jdbc.wrapper.Connection;
import weblogic.jdbc.wrapper.Statement;

/**
 * One pooled connection: the driver's connection, the pool it belongs to,
 * and the state that the wrappers keep on it while it is used.
 */
public class ConnectionEnv {
	public final ConnectionPool pool;
	private final java.sql.Connection conn;
	/**
	 * Volatile: these fields are set and read by different threads without a lock.
	 */
	private volatile boolean inUse = false;
	private volatile Connection userCon = null;
	private volatile long lastSuccessfulUse = 0;
	private final List<StatementHolder> cachedStatements = new ArrayList<StatementHolder>();

	public ConnectionEnv(ConnectionPool pool, java.sql.Connection conn) {
		this.pool = pool;
		this.conn = conn;
	}

	public ConnectionPool getConnectionPool() {
		return pool;
	}

	public String getPoolName() {
		return pool.getJDBCDataSource().getName();
	}

	public void setInUse() {
		inUse = true;
	}

	public void setNotInUse() {
		inUse = false;
	}

	public void setUserCon(Connection userCon) {
		this.userCon = userCon;
	}

	public void setLastSuccessfulConnectionUse() {
		// Milliseconds since the epoch; zero until the first successful use.
		lastSuccessfulUse = System.currentTimeMillis();
	}

	/**
	 * The Java 8 release that this code needs already carries JDBC 4.
	 */
	public static boolean isJDBC4Runtime() {
		return true;
	}

	/**
	 * Whether the driver takes the JDBC 4 poolable hint on its statements.
	 */
	public boolean supportStatementPoolable() {
		try {
			// A driver whose metadata call fails counts as lacking JDBC 4 support.
			return conn.getMetaData().getJDBCMajorVersion() >= 4;
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean isWrapJdbc() {
		// Read from the pool's settings on every call; nothing is cached here.
		return pool.getJDBCDataSource().getJDBCConnectionPoolParams().isWrapJdbc();
	}

	/**
	 * Hands a cached statement back to this connection's cache for reuse.
	 */
	public void returnCachedStatement(StatementHolder holder) {
		// The list is guarded by its own lock, which every reader must take too.
		synchronized (cachedStatements) {
			cachedStatements.add(holder);
		}
	}

	/**
	 * Drops the statement instead of caching it, closing the driver's
	 * statement when asked.
	 */
	public void clearStatement(Statement stmt, boolean close) throws SQLException {
		// With close false, or with no driver statement, nothing is done.
		if (close && stmt.stmt != null)
			stmt.stmt.close();
	}
}
