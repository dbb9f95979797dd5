package weblogic.jdbc.common.internal;

import java.util.ArrayList;
import java.util.List;

import weblogic.j2ee.descriptor.wl.JDBCDataSourceBean;

/**
 * Profiles a pool's use: with statement profiling on in the data source's
 * settings, it keeps one usage record per statement execution.
 */
public class ConnectionPoolProfiler {
	private final JDBCDataSourceBean dataSource;
	private final List<StmtUsage> stmtUsage = new ArrayList<StmtUsage>();

	public ConnectionPoolProfiler(JDBCDataSourceBean dataSource) {
		this.dataSource = dataSource;
	}

	public boolean isStmtProfilingEnabled() {
		// Read on every call; callers check it, since addStmtUsageData records regardless.
		return dataSource.getJDBCConnectionPoolParams().isStatementProfilingEnabled();
	}

	public void addStmtUsageData(Object stmt, String sql, long startTime) {
		// The time is taken when recording: started at 1000 and recorded at 1250 gives 250 ms.
		StmtUsage usage = new StmtUsage(sql, startTime, System.currentTimeMillis() - startTime);
		// Guarded by the list's own lock, which getStmtUsageData takes as well.
		synchronized (stmtUsage) {
			stmtUsage.add(usage);
		}
	}

	/**
	 * A copy of the usage records so far, oldest first.
	 */
	public List<StmtUsage> getStmtUsageData() {
		synchronized (stmtUsage) {
			return new ArrayList<StmtUsage>(stmtUsage);
		}
	}

	/**
	 * One statement execution: its SQL, when it started and how many
	 * milliseconds it took.
	 */
	public static class StmtUsage {
		public final String sql;
		public final long startTime;
		public final long timeTaken;

		StmtUsage(String sql, long startTime, long timeTaken) {
			this.sql = sql;
			this.startTime = startTime;
			this.timeTaken = timeTaken;
		}

		@Override
		public String toString() {
			return sql + " (" + timeTaken + " ms)";
		}
	}
}
