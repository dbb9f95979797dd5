package weblogic.management.configuration;

/**
 * A target that components are deployed to; its name is its key.
 */
public interface TargetMBean extends ConfigurationMBean {
}
