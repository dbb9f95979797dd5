package weblogic.management.mbeans.custom;

import java.util.Arrays;

import javax.management.AttributeNotFoundException;

import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.management.configuration.ApplicationMBean;
import weblogic.management.configuration.ConfigurationException;
import weblogic.management.configuration.TargetMBean;
import weblogic.management.configuration.WebServiceComponentMBeanImpl;

/**
 * Customizer of the web service component bean. Name, Targets and Application live in the
 * bean's own fields, written and read through its putValue and getValue; its writes leave the
 * properties' set flags as they were, for the bean's setters to mark. The other calls read what
 * the bean holds.
 */
public class WebServiceComponent {
	private final WebServiceComponentMBeanImpl bean;

	public WebServiceComponent(WebServiceComponentMBeanImpl bean) {
		this.bean = bean;
	}

	public String getName() {
		return (String) bean.getValue("Name");
	}

	public void setName(String name) {
		// The set flag is kept, so the bean's setter decides whether Name counts as set.
		AbstractDescriptorBean._putValueKeepingSet(bean, "Name", name);
	}

	public TargetMBean[] getTargets() {
		return (TargetMBean[]) bean.getValue("Targets");
	}

	public void setTargets(TargetMBean[] targets) {
		AbstractDescriptorBean._putValueKeepingSet(bean, "Targets", targets);
	}

	public ApplicationMBean getApplication() {
		return (ApplicationMBean) bean.getValue("Application");
	}

	public void setApplication(ApplicationMBean application) {
		AbstractDescriptorBean._putValueKeepingSet(bean, "Application", application);
	}

	public TargetMBean[] getActivatedTargets() {
		return (TargetMBean[]) bean.getValue("ActivatedTargets");
	}

	public boolean activated(TargetMBean target) {
		// Matched by equals, so an equal but distinct target counts as activated.
		return Arrays.asList(getActivatedTargets()).contains(target);
	}

	public boolean isDynamicallyCreated() {
		return ((Boolean) bean.getValue("DynamicallyCreated")).booleanValue();
	}

	/** Marks the attribute set at its current value; an unset Name's is the parent's name. */
	public void freezeCurrentValue(String attribute) throws AttributeNotFoundException {
		// Called only to reject an unknown attribute before anything is written.
		propertyIndex(attribute);
		// Name is read through getName so that an unset name freezes as the parent's. Unlike the
		// setters, putValue marks the attribute set.
		bean.putValue(attribute, "Name".equals(attribute) ? bean.getName() : bean.getValue(attribute));
	}

	/** Unsets the attribute, which puts back its default. */
	public void restoreDefaultValue(String attribute) throws AttributeNotFoundException {
		AbstractDescriptorBean._unSet(bean, propertyIndex(attribute));
	}

	/**
	 * Marks the bean changed: its key, the name, is put again at its current value; an unset name
	 * stays unset and goes on following the parent's.
	 */
	public void touch() throws ConfigurationException {
		// An unnamed bean has no key to put again, so it is refused before anything is written.
		if (bean.getName() == null) {
			throw new ConfigurationException("A web service component without a name cannot be touched");
		}
		// Keeping the set flag means an inherited name is not turned into an explicit one.
		AbstractDescriptorBean._putValueKeepingSet(bean, "Name", bean.getName());
	}

	/** Touches the bean when its name is among the components whose descriptors changed. */
	public void refreshDDsIfNeeded(String[] changedNames) {
		// A null list or an unnamed bean leaves the bean alone; the names are matched with equals.
		if (changedNames != null && bean.getName() != null
				&& Arrays.asList(changedNames).contains(bean.getName())) {
			// This is the same write as touch; the name is known to be non-null here.
			AbstractDescriptorBean._putValueKeepingSet(bean, "Name", bean.getName());
		}
	}

	private int propertyIndex(String attribute) throws AttributeNotFoundException {
		// The index comes from the bean's own helper; a negative value means no such property.
		int index = bean._getHelper().getPropertyIndex(attribute);
		if (index < 0) {
			throw new AttributeNotFoundException(attribute);
		}
		return index;
	}
}
