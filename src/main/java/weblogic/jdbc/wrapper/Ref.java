package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's Ref, tied to the connection wrapper it came through.
 */
public class Ref extends JDBCWrapperImpl {
	public static java.sql.Ref makeRef(java.sql.Ref value, java.sql.Connection conn) {
		return (java.sql.Ref) JDBCWrapperFactory.wrap(JDBCWrapperFactory.REF, value, conn);
	}
}
