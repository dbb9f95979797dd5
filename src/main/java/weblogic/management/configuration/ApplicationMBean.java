package weblogic.management.configuration;

/**
 * The application a component belongs to.
 */
public interface ApplicationMBean extends ConfigurationMBean {
}
