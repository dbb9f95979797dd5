package weblogic.j2ee.descriptor.wl;

import java.util.Properties;

/**
 * The settings of a JDBC data source: its name, how its pool opens
 * connections, the pool parameters and the internal properties.
 */
public class JDBCDataSourceBean {
	private String name;
	private String url;
	private String user;
	private String password;
	/**
	 * Created with the bean and never replaced; the getter returns this live object.
	 */
	private final JDBCConnectionPoolParamsBean poolParams = new JDBCConnectionPoolParamsBean();
	/**
	 * Returned live: changes made through the getter change the bean.
	 */
	private final Properties internalProperties = new Properties();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		// Stored as given; the getter returns the same string.
		this.password = password;
	}

	public JDBCConnectionPoolParamsBean getJDBCConnectionPoolParams() {
		return poolParams;
	}

	public Properties getInternalProperties() {
		return internalProperties;
	}

	/**
	 * The pool parameters of the data source.
	 */
	public static class JDBCConnectionPoolParamsBean {
		/**
		 * -1 until set, so 0 and -1 are distinct settings.
		 */
		private int statementTimeout = -1;
		/**
		 * Wrapped unless turned off.
		 */
		private boolean wrapJdbc = true;
		/**
		 * Off unless turned on.
		 */
		private boolean statementProfilingEnabled = false;

		/**
		 * Seconds a statement may run; -1 when not set.
		 */
		public int getStatementTimeout() {
			return statementTimeout;
		}

		public void setStatementTimeout(int statementTimeout) {
			this.statementTimeout = statementTimeout;
		}

		/**
		 * Whether the driver's objects are handed out wrapped.
		 */
		public boolean isWrapJdbc() {
			return wrapJdbc;
		}

		public void setWrapJdbc(boolean wrapJdbc) {
			this.wrapJdbc = wrapJdbc;
		}

		public boolean isStatementProfilingEnabled() {
			return statementProfilingEnabled;
		}

		public void setStatementProfilingEnabled(boolean statementProfilingEnabled) {
			this.statementProfilingEnabled = statementProfilingEnabled;
		}
	}
}
