/*
 * Declares the configuration of one web service component. Name, Targets, ActivatedTargets,
 * Application and DynamicallyCreated each get accessors or adders and removers, plus isXSet and
 * isXInherited queries. The last four methods act on an attribute named by string, or on the whole
 * bean.
 */
package weblogic.management.configuration;

import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;

import weblogic.management.DistributedManagementException;
import weblogic.management.ManagementException;

/**
 * The configuration of one web service component: its name, targets, activated targets,
 * application and whether it was created dynamically.
 */
public interface WebServiceComponentMBean extends ConfigurationMBean {
	void setName(String name) throws InvalidAttributeValueException, ManagementException;

	boolean isNameSet();

	boolean isNameInherited();

	TargetMBean[] getTargets();

	void setTargets(TargetMBean[] targets) throws InvalidAttributeValueException,
			DistributedManagementException;

	boolean addTarget(TargetMBean target) throws InvalidAttributeValueException,
			DistributedManagementException;

	boolean removeTarget(TargetMBean target) throws InvalidAttributeValueException,
			DistributedManagementException;

	/** The targets' names in a key list. */
	String getTargetsAsString();

	void setTargetsAsString(String names);

	boolean isTargetsSet();

	boolean isTargetsInherited();

	TargetMBean[] getActivatedTargets();

	void setActivatedTargets(TargetMBean[] targets);

	void addActivatedTarget(TargetMBean target);

	void removeActivatedTarget(TargetMBean target);

	/**
	 * The WebServiceComponent customizer answers this with a contains check on
	 * getActivatedTargets.
	 */
	boolean activated(TargetMBean target);

	boolean isActivatedTargetsSet();

	boolean isActivatedTargetsInherited();

	ApplicationMBean getApplication();

	void setApplication(ApplicationMBean application) throws InvalidAttributeValueException;

	boolean isApplicationSet();

	boolean isApplicationInherited();

	boolean isDynamicallyCreated();

	void setDynamicallyCreated(boolean dynamicallyCreated) throws InvalidAttributeValueException;

	boolean isDynamicallyCreatedSet();

	boolean isDynamicallyCreatedInherited();

	/**
	 * In WebServiceComponent, an unknown attribute name throws AttributeNotFoundException. A known
	 * one is put back at its current value, with an unset Name taking the parent's name.
	 */
	void freezeCurrentValue(String attribute) throws AttributeNotFoundException, MBeanException;

	void restoreDefaultValue(String attribute) throws AttributeNotFoundException;

	void touch() throws ConfigurationException;

	/**
	 * WebServiceComponent touches the bean only when changedNames is non-null and contains the
	 * bean's current name.
	 */
	void refreshDDsIfNeeded(String[] changedNames);
}
