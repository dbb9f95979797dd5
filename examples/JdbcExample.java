/*
 * Builds a data source bean for an in-memory H2 URL with a 30 second statement timeout and
 * profiling on, opens a connection from a pool made from it, and runs a CREATE, three inserts, an
 * update and two queries. The diagnostic monitor is enabled around the second query only. At the
 * end it prints the pool profiler's usage records, the stored SQL traces and the monitor's events.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import weblogic.diagnostics.instrumentation.DelegatingMonitor;
import weblogic.diagnostics.instrumentation.InstrumentationSupport;
import weblogic.j2ee.descriptor.wl.JDBCDataSourceBean;
import weblogic.jdbc.common.internal.ConnectionPool;
import weblogic.jdbc.common.internal.ProfileStorage;

/**
 * Runs SQL on H2 in memory through the statement wrapper: a data source with
 * a statement timeout and statement profiling, a table made and filled
 * with executeUpdate and read with executeQuery, and the diagnostic execute
 * monitor switched on for one more query.
 */
public class JdbcExample {
	public static void main(String[] args) throws Exception {
		JDBCDataSourceBean ds = new JDBCDataSourceBean();
		ds.setName("examplePool");
		ds.setUrl("jdbc:h2:mem:example");
		ds.getJDBCConnectionPoolParams().setStatementTimeout(30);
		ds.getJDBCConnectionPoolParams().setStatementProfilingEnabled(true);
		// Profiling is switched on twice: through the pool params and as an internal property.
		ds.getInternalProperties().setProperty("SqlStmtProfilingEnabled", "true");
		ConnectionPool pool = new ConnectionPool(ds);

		try (Connection conn = pool.getConnection(); Statement stmt = conn.createStatement()) {
			// Prints the superclass of the statement's class and its query timeout in seconds,
			// showing what the pool handed out.
			System.out.println("statement: " + stmt.getClass().getSuperclass().getName() + ", timeout "
					+ stmt.getQueryTimeout() + " s");
			stmt.executeUpdate("CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20))");
			// Its own try block closes the prepared statement before the UPDATE; ids run 1 to 3
			// from i + 1.
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO fruit (id, name) VALUES (?, ?)")) {
				String[] names = { "apple", "pear", "plum" };
				for (int i = 0; i < names.length; i++) {
					insert.setInt(1, i + 1);
					insert.setString(2, names[i]);
					insert.executeUpdate();
				}
			}
			// executeUpdate returns the count of changed rows, 3 here after the three inserts.
			System.out.println("updated " + stmt.executeUpdate("UPDATE fruit SET name = UPPER(name)") + " rows");
			print(stmt.executeQuery("SELECT id, name FROM fruit ORDER BY id"));

			DelegatingMonitor monitor = (DelegatingMonitor) InstrumentationSupport.getMonitor(
					weblogic.jdbc.wrapper.Statement.class, "JDBC_Diagnostic_Statement_Execute_Around_Low");
			// Switched off again right after this one query, before the records are printed.
			monitor.setEnabled(true);
			print(stmt.executeQuery("SELECT id, name FROM fruit ORDER BY name"));
			monitor.setEnabled(false);

			System.out.println("usage records:");
			for (Object usage : pool.getProfiler().getStmtUsageData())
				System.out.println("  " + usage);
			System.out.println("SQL traces:");
			for (Object trace : ProfileStorage.getStatementTraces())
				System.out.println("  " + trace);
			System.out.println("monitor events:");
			for (DelegatingMonitor.Event event : monitor.getEvents())
				System.out.println("  " + event);
		}
	}

	private static void print(ResultSet rs) throws Exception {
		System.out.println("rows (" + rs.getClass().getSuperclass().getName() + "):");
		while (rs.next())
			System.out.println("  " + rs.getInt(1) + " " + rs.getString(2));
	}
}
