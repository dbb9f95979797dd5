package weblogic.management.configuration;

import weblogic.management.ManagementException;

/**
 * A configuration bean cannot do what was asked with what it holds.
 */
public class ConfigurationException extends ManagementException {
	/**
	 * Message only; touch throws it for a bean without a name.
	 */
	public ConfigurationException(String message) {
		super(message);
	}
}
