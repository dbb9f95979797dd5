package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's Struct, tied to the connection wrapper it came through.
 */
public class Struct extends JDBCWrapperImpl {
	/**
	 * The factory must return a java.sql.Struct for the STRUCT key, or this cast throws
	 * ClassCastException.
	 */
	public static java.sql.Struct makeStruct(java.sql.Struct value, java.sql.Connection conn) {
		return (java.sql.Struct) JDBCWrapperFactory.wrap(JDBCWrapperFactory.STRUCT, value, conn);
	}
}
