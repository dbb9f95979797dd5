package weblogic.jdbc.common.internal;

import weblogic.j2ee.descriptor.wl.JDBCDataSourceBean;

/**
 * Helpers over a data source's settings.
 */
public class JDBCUtil {
	/**
	 * Whether the data source sets the internal property, to any value but
	 * "false".
	 */
	public static boolean isInternalPropertySet(JDBCDataSourceBean dataSource, String name) {
		String value = dataSource == null ? null : dataSource.getInternalProperties().getProperty(name);
		// An empty value counts as set and "FALSE " does not; a null data source or a missing
		// property gives false.
		return value != null && !"false".equalsIgnoreCase(value.trim());
	}
}
