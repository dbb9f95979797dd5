package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's Clob, tied to the connection wrapper it came through.
 */
public class Clob extends JDBCWrapperImpl {
	public static java.sql.Clob makeClob(java.sql.Clob value, java.sql.Connection conn) {
		// Null stays null; a driver connection given as conn leaves the wrapper without a parent.
		return (java.sql.Clob) JDBCWrapperFactory.wrap(JDBCWrapperFactory.CLOB, value, conn);
	}
}
