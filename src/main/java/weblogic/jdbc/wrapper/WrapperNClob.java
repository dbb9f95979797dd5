package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's NClob, tied to the connection wrapper it came through.
 */
public class WrapperNClob extends JDBCWrapperImpl {
	/**
	 * The factory must return a java.sql.NClob for the NCLOB key, or this cast throws
	 * ClassCastException.
	 */
	public static java.sql.NClob makeNClob(java.sql.NClob value, java.sql.Connection conn) {
		return (java.sql.NClob) JDBCWrapperFactory.wrap(JDBCWrapperFactory.NCLOB, value, conn);
	}
}
