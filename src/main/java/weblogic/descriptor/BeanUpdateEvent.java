package weblogic.descriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The differences found between a bean and a proposed bean, one property update each, which
 * the bean's helper then applies to the source bean.
 */
public class BeanUpdateEvent {
	private final DescriptorBean sourceBean;
	private final DescriptorBean proposedBean;
	/**
	 * Updates keep the order in which they were added.
	 */
	private final List<PropertyUpdate> updates = new ArrayList<PropertyUpdate>();

	public BeanUpdateEvent(DescriptorBean sourceBean, DescriptorBean proposedBean) {
		this.sourceBean = sourceBean;
		this.proposedBean = proposedBean;
	}

	public DescriptorBean getSourceBean() {
		return sourceBean;
	}

	public DescriptorBean getProposedBean() {
		return proposedBean;
	}

	public void addUpdate(PropertyUpdate update) {
		updates.add(update);
	}

	/**
	 * This returns the live list, so changes made through it alter the event.
	 */
	public List<PropertyUpdate> getUpdateList() {
		return updates;
	}

	/**
	 * One changed property. A derived update differs only through defaults or inheritance, as
	 * the property is set on neither bean; an unset update has the property unset on the
	 * proposed bean.
	 */
	public static class PropertyUpdate {
		/**
		 * The only update type defined here.
		 */
		public static final int CHANGE = 1;

		private final String propertyName;
		private final int updateType;
		private final boolean derived;
		private final boolean unset;

		public PropertyUpdate(String propertyName, int updateType, boolean derived, boolean unset) {
			this.propertyName = propertyName;
			this.updateType = updateType;
			this.derived = derived;
			this.unset = unset;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public int getUpdateType() {
			return updateType;
		}

		public boolean isDerivedUpdate() {
			return derived;
		}

		public boolean isUnsetUpdate() {
			return unset;
		}
	}
}
