package weblogic.descriptor.internal;

/**
 * Maps a bean's schema element names to its property indexes and back, and tells which
 * properties are arrays, child beans or keys.
 */
public interface SchemaHelper {
	int getPropertyIndex(String elementName);

	/**
	 * The helper for the bean type held under this property index.
	 */
	SchemaHelper getSchemaHelper(int propertyIndex);

	String getElementName(int propertyIndex);

	boolean isArray(int propertyIndex);

	boolean isBean(int propertyIndex);

	boolean isKey(int propertyIndex);

	boolean hasKey();

	/**
	 * Only meaningful when hasKey is true.
	 */
	String[] getKeyElementNames();
}
