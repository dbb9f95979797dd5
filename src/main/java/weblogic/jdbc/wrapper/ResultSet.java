package weblogic.jdbc.wrapper;

import java.sql.SQLException;

/**
 * Wraps a driver's result set for the statement that made it; the statement
 * tracks it and closes it when it closes itself.
 */
public class ResultSet extends JDBCWrapperImpl {
	private Statement stmt = null;
	private boolean closed = false;

	public static java.sql.ResultSet makeResultSet(java.sql.ResultSet rs, Connection conn, Statement stmt) {
		ResultSet wrapper = (ResultSet) JDBCWrapperFactory.wrap(JDBCWrapperFactory.RESULT_SET, rs, conn);
		if (wrapper != null) {
			wrapper.stmt = stmt;
			// stmt must not be null whenever rs is not null.
			stmt.addResultSet(wrapper);
		}
		return (java.sql.ResultSet) wrapper;
	}

	public void close() throws SQLException {
		internalClose(true);
	}

	/**
	 * Closes the driver's result set. An explicit close also leaves the
	 * statement's tracking; the statement clears that itself when it closes
	 * all its result sets.
	 */
	public void internalClose(boolean explicit) throws SQLException {
		synchronized (this) {
			// The flag is checked and set under the lock, so only the first close reaches the
			// driver; it is set before that call, so a failed close is not retried.
			if (closed)
				return;
			closed = true;
		}
		// With explicit false, the wrapper stays in the statement's tracking.
		if (explicit && stmt != null)
			stmt.removeResultSet(this);
		((java.sql.ResultSet) vendorObj).close();
	}
}
