package weblogic.descriptor.internal;

/**
 * A back-reference from a target bean to the bean property that holds it. The subclass says
 * what that property holds now.
 */
public abstract class ResolvedReference {
	/**
	 * Together, these say which property of which bean refers to target.
	 */
	final AbstractDescriptorBean bean;
	final int propertyIndex;
	final AbstractDescriptorBean target;

	public ResolvedReference(AbstractDescriptorBean bean, int propertyIndex,
			AbstractDescriptorBean target) {
		this.bean = bean;
		this.propertyIndex = propertyIndex;
		this.target = target;
	}

	/**
	 * Read on each lookup, so it reflects the property's current value.
	 */
	protected abstract Object getPropertyValue();
}
