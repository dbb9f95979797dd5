/*
 * Tests the JDBC Statement wrapper on connections from a fresh ConnectionPool over an in-memory H2
 * database. open builds the pool from the test's JDBCDataSourceBean, takes a connection, creates
 * the item table and inserts one row, so each test starts with row id 1 named 'x'. Tests cast to
 * the wrapper and reach the driver statement through stmt to check result set wrapping and
 * closing, closed and cancelled states, internal recreation, the pool timeout, statement
 * profiling, the execute monitor and the switch that turns wrapping off. Some pool settings are
 * changed on the bean before open and some after.
 */
package weblogic.jdbc.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import weblogic.diagnostics.instrumentation.DelegatingMonitor;
import weblogic.diagnostics.instrumentation.InstrumentationSupport;
import weblogic.j2ee.descriptor.wl.JDBCDataSourceBean;
import weblogic.jdbc.common.internal.ConnectionPool;
import weblogic.jdbc.common.internal.ConnectionPoolProfiler;
import weblogic.jdbc.common.internal.ProfileStorage;
import weblogic.jdbc.common.internal.StatementProfile;

public class StatementTest {
	/**
	 * Ordered by id, so the first row read is row 1, the one open inserts.
	 */
	private static final String SELECT = "SELECT id, name FROM item ORDER BY id";

	/**
	 * A new bean for every test, since JUnit makes a new instance for each test method.
	 */
	private final JDBCDataSourceBean ds = new JDBCDataSourceBean();
	private ConnectionPool pool;
	private java.sql.Connection conn;

	@Before
	public void setUp() {
		ds.setName("testPool");
		// A random name gives each test its own in-memory database, so CREATE TABLE in open does
		// not meet another test's table.
		ds.setUrl("jdbc:h2:mem:" + UUID.randomUUID());
	}

	@After
	public void tearDown() throws SQLException {
		if (conn != null)
			conn.close();
	}

	/** A wrapped statement on a connection of a fresh pool, with a filled table. */
	private java.sql.Statement open() throws SQLException {
		// A new pool on each call, built from the bean as it stands, so settings made on ds before
		// open apply to it.
		pool = new ConnectionPool(ds);
		conn = pool.getConnection();
		java.sql.Statement stmt = conn.createStatement();
		// name defaults to 'x' so rows can be added with DEFAULT VALUES; the first insert gets id
		// 1.
		stmt.executeUpdate("CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20) DEFAULT 'x')");
		stmt.executeUpdate("INSERT INTO item DEFAULT VALUES");
		return stmt;
	}

	private static void assertFails(String message, java.sql.Statement stmt) {
		try {
			// getMaxRows serves only as a simple call that shows whether the statement refuses
			// work, and with which message.
			stmt.getMaxRows();
			fail("no failure");
		} catch (SQLException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void executesSqlAndWrapsResultSets() throws SQLException {
		java.sql.Statement stmt = open();
		assertTrue(stmt instanceof Statement);
		assertSame(stmt.getClass(), conn.createStatement().getClass());
		// execute returns false for an update; this turns row 1's name from 'x' to 'X'.
		assertFalse(stmt.execute("UPDATE item SET name = UPPER(name)"));
		assertEquals(1, stmt.executeUpdate("INSERT INTO item DEFAULT VALUES", java.sql.Statement.RETURN_GENERATED_KEYS));
		java.sql.ResultSet keys = stmt.getGeneratedKeys();
		assertTrue(keys instanceof ResultSet);
		assertTrue(keys.next());
		// Key 2, because open already inserted row 1.
		assertEquals(2, keys.getInt(1));
		// a default method of java.sql.Statement reaches the driver too
		assertEquals(1L, stmt.executeLargeUpdate("INSERT INTO item DEFAULT VALUES"));
		java.sql.ResultSet rs = stmt.executeQuery(SELECT);
		assertTrue(rs instanceof ResultSet);
		assertTrue(rs.next());
		// Row 1 was uppercased above; the rows added after it still hold 'x'.
		assertEquals("X", rs.getString(2));
		stmt.close();
		// Closing the statement closes both result sets it handed out, the query's and the
		// generated keys.
		assertTrue(rs.isClosed());
		assertTrue(keys.isClosed());
	}

	@Test
	public void wrapsDriverObjectsOfGeneratedMethods() throws SQLException {
		open();
		PreparedStatement ps = conn.prepareStatement("SELECT name FROM item WHERE id = ?");
		// Prepared statements come back as the same wrapper type.
		assertTrue(ps instanceof Statement);
		java.sql.ParameterMetaData md = ps.getParameterMetaData();
		assertTrue(md instanceof ParameterMetaData);
		assertEquals(1, md.getParameterCount());
		ps.setInt(1, 1);
		assertTrue(ps.executeQuery() instanceof ResultSet);
		// the driver's NClob is also a Clob, and comes back as the NClob wrapper
		java.sql.CallableStatement cs = conn.prepareCall("{? = CALL CAST('n' AS NCLOB)}");
		cs.registerOutParameter(1, java.sql.Types.NCLOB);
		cs.execute();
		assertTrue(cs.getNClob(1) instanceof WrapperNClob);
	}

	@Test
	public void appliesPoolStatementTimeout() throws SQLException {
		ds.getJDBCConnectionPoolParams().setStatementTimeout(7);
		// The timeout set on the pool parameters is applied to the driver statement, read here
		// through the wrapper's stmt field.
		assertEquals(7, ((Statement) open()).stmt.getQueryTimeout());
	}

	@Test
	public void closedStatementFailsButAnswersIsClosed() throws SQLException {
		java.sql.Statement stmt = open();
		// Kept so the test can check that closing the wrapper also closes the driver statement.
		java.sql.Statement driverStmt = ((Statement) stmt).stmt;
		stmt.close();
		assertTrue(driverStmt.isClosed());
		assertTrue(stmt.isClosed());
		assertFails("Statement has already been closed", stmt);
		try {
			stmt.executeQuery(SELECT);
			fail("no failure");
		} catch (SQLException e) {
			assertEquals("Statement has already been closed", e.getMessage());
		}
	}

	@Test
	public void cancelFailsTheNextCallOnce() throws SQLException {
		java.sql.Statement stmt = open();
		stmt.cancel();
		// The cancel makes only the next call fail; the call after it returns the default 0.
		assertFails("Statement cancelled, probably by transaction timing out", stmt);
		assertEquals(0, stmt.getMaxRows());
	}

	@Test
	public void internalCloseRecreatesDriverStatement() throws SQLException {
		open();
		Statement stmt = (Statement) conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
				java.sql.ResultSet.CONCUR_READ_ONLY);
		java.sql.Statement first = stmt.stmt;
		java.sql.ResultSet rs = ((java.sql.Statement) stmt).executeQuery(SELECT);
		// internalClose(false) closes the driver statement and its result set but leaves the
		// wrapper open; the next execute builds a new driver statement that keeps the
		// scroll-insensitive type given at creation, and vendorObj moves to it.
		stmt.internalClose(false);
		assertTrue(first.isClosed());
		assertTrue(rs.isClosed());
		assertFalse(((java.sql.Statement) stmt).isClosed());
		assertTrue(((java.sql.Statement) stmt).executeQuery(SELECT).next());
		assertNotSame(first, stmt.stmt);
		assertSame(stmt.stmt, stmt.vendorObj);
		assertEquals(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, stmt.stmt.getResultSetType());
		assertEquals(0, ((java.sql.Statement) stmt).getMaxRows());
	}

	@Test
	public void getMoreResultsClosesAllTrackedResultSets() throws SQLException {
		java.sql.Statement stmt = open();
		stmt.executeUpdate("INSERT INTO item DEFAULT VALUES", java.sql.Statement.RETURN_GENERATED_KEYS);
		java.sql.ResultSet keys = stmt.getGeneratedKeys();
		java.sql.ResultSet rs = stmt.executeQuery(SELECT);
		// CLOSE_ALL_RESULTS closes every result set the wrapper tracks, including the generated
		// keys from the earlier insert; there is no further result, so the call returns false.
		assertFalse(stmt.getMoreResults(java.sql.Statement.CLOSE_ALL_RESULTS));
		assertTrue(rs.isClosed());
		assertTrue(keys.isClosed());
	}

	@Test
	public void profilingRecordsUsageAndSqlTraces() throws SQLException {
		ds.getJDBCConnectionPoolParams().setStatementProfilingEnabled(true);
		String sql = "SELECT COUNT(*) FROM item";
		// ProfileStorage is shared across tests, so traces are compared to this baseline rather
		// than to zero.
		int traces = traces(sql);
		java.sql.Statement stmt = open();
		stmt.executeQuery(sql);
		// Statement profiling alone records usage data but adds no SQL trace.
		assertEquals(sql, last(pool.getProfiler().getStmtUsageData()).sql);
		assertEquals(traces, traces(sql));

		// Set before the close and the new open, so the new pool and statement are made with it;
		// each of the next two queries adds one trace.
		ds.getInternalProperties().setProperty("SqlStmtProfilingEnabled", "true");
		conn.close();
		stmt = open();
		stmt.executeQuery(sql);
		stmt.executeQuery(sql);
		assertEquals(traces + 2, traces(sql));
		// Turned off on the live bean, so the next query is not recorded and the last usage entry
		// stays the count query.
		ds.getJDBCConnectionPoolParams().setStatementProfilingEnabled(false);
		stmt.executeQuery(SELECT);
		assertEquals(sql, last(pool.getProfiler().getStmtUsageData()).sql);
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list.
		return list.get(list.size() - 1);
	}

	private static int traces(String sql) {
		int n = 0;
		// Counts the shared traces whose text equals sql exactly.
		for (StatementProfile p : ProfileStorage.getStatementTraces())
			n += sql.equals(p.getStatementText()) ? 1 : 0;
		return n;
	}

	@Test
	public void executeMonitorRecordsCallsOnlyWhenEnabled() throws SQLException {
		// The monitor is found by class and name and is shared between tests; it starts disabled
		// and is disabled again in finally.
		DelegatingMonitor monitor = (DelegatingMonitor) InstrumentationSupport.getMonitor(Statement.class,
				"JDBC_Diagnostic_Statement_Execute_Around_Low");
		java.sql.Statement stmt = open();
		int before = monitor.getEvents().size();
		stmt.executeQuery(SELECT);
		// While the monitor is disabled, no event is recorded.
		assertEquals(before, monitor.getEvents().size());
		monitor.setEnabled(true);
		try {
			java.sql.ResultSet rs = stmt.executeQuery(SELECT);
			try {
				stmt.executeQuery("SELECT nothing FROM item");
				fail("no failure");
			} catch (SQLException expected) {
			}
			List<DelegatingMonitor.Event> events = monitor.getEvents();
			// One event per call, success and failure alike, in call order.
			assertEquals(before + 2, events.size());
			DelegatingMonitor.Event ok = events.get(before), failed = events.get(before + 1);
			assertEquals("executeQuery", ok.joinPoint.getMethodName());
			assertEquals(SELECT, ok.arguments.get("sql"));
			// The recorded return value is the same object the caller received.
			assertSame(rs, ok.returnValue);
			assertEquals("SELECT nothing FROM item", failed.arguments.get("sql"));
			assertTrue(failed.throwable instanceof SQLException);
		} finally {
			monitor.setEnabled(false);
		}
	}

	@Test
	public void unwrappedWhenWrappingIsOff() throws SQLException {
		open();
		// Changed after the pool exists, yet the next createStatement already returns H2's own
		// statement, so the setting is read on each call.
		ds.getJDBCConnectionPoolParams().setWrapJdbc(false);
		java.sql.Statement stmt = conn.createStatement();
		assertFalse(stmt instanceof Statement);
		assertTrue(stmt.getClass().getName().startsWith("org.h2."));
	}
}
