package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's Blob, tied to the connection wrapper it came through.
 */
public class Blob extends JDBCWrapperImpl {
	public static java.sql.Blob makeBlob(java.sql.Blob value, java.sql.Connection conn) {
		// Null stays null; a driver connection given as conn leaves the wrapper without a parent.
		return (java.sql.Blob) JDBCWrapperFactory.wrap(JDBCWrapperFactory.BLOB, value, conn);
	}
}
