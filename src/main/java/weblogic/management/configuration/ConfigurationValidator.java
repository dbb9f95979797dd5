package weblogic.management.configuration;

import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;

/**
 * Checks on configuration values.
 */
public final class ConfigurationValidator {
	private ConfigurationValidator() {
	}

	/** Refuses a name that would break a key list: one holding the key-list separator. */
	public static void validateName(String name) {
		// A null name fails here with NullPointerException, not the IllegalArgumentException
		// below.
		if (name.contains(AbstractDescriptorBeanHelper.KEY_SEPARATOR)) {
			throw new IllegalArgumentException("The name " + name + " must not contain \""
					+ AbstractDescriptorBeanHelper.KEY_SEPARATOR + "\"");
		}
	}
}
