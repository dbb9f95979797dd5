package weblogic.management.configuration;

/**
 * A configuration bean, named.
 */
public interface ConfigurationMBean {
	/**
	 * May be null until a name is set, as in TargetMBeanImpl.
	 */
	String getName();
}
