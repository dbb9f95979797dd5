import java.util.Arrays;
import java.util.Collections;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.management.configuration.ConfigurationMBean;
import weblogic.management.configuration.TargetMBeanImpl;
import weblogic.management.configuration.WebServiceComponentMBeanImpl;

/**
 * Builds a small bean tree with two targets and a web service component in it, gives the
 * component its targets as a string, then prints its hash, a copy, and the update from a
 * proposed bean with other targets.
 */
public class ConfigBeanExample {
	public static void main(String[] args) throws Exception {
		DomainBean domain = new DomainBean();
		// Both targets sit at property index 1 of the domain. Creating a bean with a parent adds
		// it to that parent's children.
		TargetMBeanImpl serverA = new TargetMBeanImpl(domain, 1);
		serverA.setName("serverA");
		TargetMBeanImpl serverB = new TargetMBeanImpl(domain, 1);
		serverB.setName("serverB");

		// The component sits at property index 2 of the same tree, so it can name the two targets
		// as a string.
		WebServiceComponentMBeanImpl component = new WebServiceComponentMBeanImpl(domain, 2);
		System.out.println("name while unset (the parent's): " + component.getName());
		component.setName(" orders ");
		component.setTargetsAsString("serverB, serverA");
		component.addActivatedTarget(serverA);
		System.out.println("name: " + component.getName());
		System.out.println("targets: " + Arrays.toString(component.getTargets()));
		System.out.println("activated: " + Arrays.toString(component.getActivatedTargets()));
		System.out.println("hash: " + component._getHelper().hashValue());

		WebServiceComponentMBeanImpl copy = (WebServiceComponentMBeanImpl) component._getHelper().copy(null);
		System.out.println("copy: " + copy.getName() + " on " + copy.getTargetsAsString());
		// The list names the property this copy leaves out, as the printed label says.
		WebServiceComponentMBeanImpl nameOnly = (WebServiceComponentMBeanImpl) component._getHelper()
				.copy(Collections.singletonList("Targets"));
		System.out.println("copy without Targets: " + nameOnly.getName() + " on [" + nameOnly.getTargetsAsString() + "]");

		// The proposed bean also becomes a child of the domain, because its constructor registers
		// it with the parent.
		WebServiceComponentMBeanImpl proposed = new WebServiceComponentMBeanImpl(domain, 2);
		proposed.setName("orders");
		proposed.setTargetsAsString("serverA");
		// Each property where the proposed bean differs comes back as one update and is printed
		// below.
		BeanUpdateEvent event = component._getHelper().update(proposed);
		for (BeanUpdateEvent.PropertyUpdate update : event.getUpdateList()) {
			System.out.println("update: " + update.getPropertyName());
		}
		System.out.println("targets after the update: " + component.getTargetsAsString()
				+ ", activated still " + Arrays.toString(component.getActivatedTargets()));
		System.out.println("hash: " + component._getHelper().hashValue());
	}
}

/** The root of the tree: a named bean that holds the targets and the component. */
class DomainBean extends AbstractDescriptorBean implements ConfigurationMBean {
	/**
	 * The domain is built with no parent and index -1, so it is the root and holds the tree's
	 * reference manager.
	 */
	@Override
	public String getName() {
		return "mydomain";
	}
}
