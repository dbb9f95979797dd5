package weblogic.jdbc.common.internal;

import java.sql.DriverManager;
import java.sql.SQLException;

import weblogic.j2ee.descriptor.wl.JDBCDataSourceBean;
import weblogic.jdbc.wrapper.Connection;

/**
 * The pool of a data source: its settings, its profiler, and the wrapped
 * connections that it opens from the settings.
 */
public class ConnectionPool {
	private final JDBCDataSourceBean dataSource;
	private final ConnectionPoolProfiler profiler;

	public ConnectionPool(JDBCDataSourceBean dataSource) {
		this.dataSource = dataSource;
		// One profiler per pool, built over the same data source settings.
		this.profiler = new ConnectionPoolProfiler(dataSource);
	}

	public JDBCDataSourceBean getJDBCDataSource() {
		return dataSource;
	}

	public ConnectionPoolProfiler getProfiler() {
		return profiler;
	}

	/**
	 * Opens a driver connection with the data source's URL, user and password
	 * and hands it out wrapped.
	 */
	public java.sql.Connection getConnection() throws SQLException {
		// Every call opens a new driver connection; nothing is reused here, and a driver failure
		// propagates as an SQLException.
		java.sql.Connection vendorConn = DriverManager.getConnection(dataSource.getUrl(), dataSource.getUser(),
				dataSource.getPassword());
		// Each connection gets its own ConnectionEnv.
		return Connection.makeConnection(vendorConn, new ConnectionEnv(this, vendorConn));
	}
}
