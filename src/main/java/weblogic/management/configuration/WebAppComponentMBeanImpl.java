package weblogic.management.configuration;

import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.SchemaHelper;

/**
 * Superclass of the web service component bean. It adds no properties of its own: its Helper
 * and SchemaHelper2 end the subclass's calls up for properties it does not know.
 */
public abstract class WebAppComponentMBeanImpl extends AbstractDescriptorBean {
	public WebAppComponentMBeanImpl() {
	}

	public WebAppComponentMBeanImpl(DescriptorBean parent, int propertyIndex) {
		super(parent, propertyIndex);
	}

	protected static class Helper extends AbstractDescriptorBeanHelper {
		protected Helper(WebAppComponentMBeanImpl bean) {
			super(bean);
		}
	}

	/**
	 * Answers as if there were no properties at all: no index, no element, no array, bean or key.
	 */
	public static class SchemaHelper2 implements SchemaHelper {
		public int getPropertyIndex(String elementName) {
			// A negative index means this element name is unknown at this level.
			return -1;
		}

		public SchemaHelper getSchemaHelper(int propertyIndex) {
			return null;
		}

		public String getElementName(int propertyIndex) {
			return null;
		}

		public boolean isArray(int propertyIndex) {
			return false;
		}

		public boolean isBean(int propertyIndex) {
			return false;
		}

		public boolean isKey(int propertyIndex) {
			return false;
		}

		public boolean hasKey() {
			return false;
		}

		/**
		 * An empty array rather than null, so callers can iterate without a null check.
		 */
		public String[] getKeyElementNames() {
			return new String[0];
		}
	}
}
