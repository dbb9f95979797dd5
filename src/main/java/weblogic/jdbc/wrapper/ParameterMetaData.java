package weblogic.jdbc.wrapper;

/**
 * Wraps a driver's ParameterMetaData, tied to the connection wrapper it came through.
 */
public class ParameterMetaData extends JDBCWrapperImpl {
	public static java.sql.ParameterMetaData makeParameterMetaData(java.sql.ParameterMetaData value, Connection conn) {
		return (java.sql.ParameterMetaData) JDBCWrapperFactory.wrap(JDBCWrapperFactory.PARAMETER_META_DATA, value, conn);
	}
}
