package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's SQLXML, tied to the connection wrapper it came through.
 */
public class WrapperSQLXML extends JDBCWrapperImpl {
	/**
	 * The factory must return a java.sql.SQLXML for the SQLXML key, or this cast throws
	 * ClassCastException.
	 */
	public static java.sql.SQLXML makeSQLXML(java.sql.SQLXML value, java.sql.Connection conn) {
		return (java.sql.SQLXML) JDBCWrapperFactory.wrap(JDBCWrapperFactory.SQLXML, value, conn);
	}
}
