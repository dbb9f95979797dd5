package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's Array, tied to the connection wrapper it came through.
 */
public class Array extends JDBCWrapperImpl {
	public static java.sql.Array makeArray(java.sql.Array value, java.sql.Connection conn) {
		// Null stays null; a driver connection given as conn leaves the wrapper without a parent.
		return (java.sql.Array) JDBCWrapperFactory.wrap(JDBCWrapperFactory.ARRAY, value, conn);
	}
}
