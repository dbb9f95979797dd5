/*
 * Holds a target's name, which is also its key. setName rejects a name containing the key-list
 * separator before storing it, then reports the change under property index 2.
 */
package weblogic.management.configuration;

import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;

/**
 * A plain target bean: its name, at property index 2, is its key.
 */
public class TargetMBeanImpl extends AbstractDescriptorBean implements TargetMBean {
	private String _Name;

	public TargetMBeanImpl(DescriptorBean parent, int propertyIndex) {
		super(parent, propertyIndex);
	}

	@Override
	public String getName() {
		return _Name;
	}

	public void setName(String name) {
		ConfigurationValidator.validateName(name);
		String old = _Name;
		_Name = name;
		_postSet(2, old, name);
	}

	@Override
	public Object _getKey() {
		return getName();
	}

	/**
	 * Always true: every instance is keyed by its name, even while that name is still null.
	 */
	@Override
	public boolean _hasKey() {
		return true;
	}
}
