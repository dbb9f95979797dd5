package weblogic.descriptor.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves references between the beans of one tree by key. A reference to a key of a type is
 * resolved to the bean of that type and key in the tree, at once if it is there, or else as soon
 * as such a bean is added or given that key. It also keeps the back-references from target
 * beans to the properties that hold them.
 */
public class ReferenceManager {
	/**
	 * The tree searched for targets; the root itself can be one.
	 */
	private final AbstractDescriptorBean root;
	/**
	 * Resolvers whose target is not in the tree yet, oldest first.
	 */
	private final List<Resolver> pending = new ArrayList<Resolver>();
	private final List<ResolvedReference> resolved = new ArrayList<ResolvedReference>();

	ReferenceManager(AbstractDescriptorBean root) {
		this.root = root;
	}

	public void registerUnresolvedReference(String key, Class type, Resolver resolver) {
		// matches needs both of these, so they are set before any search.
		resolver.key = key;
		resolver.type = type;
		List<Object> found = new ArrayList<Object>();
		// The root is checked first, then every bean under it.
		root._getHelper().inferSubTree(root, type, found);
		root._getHelper().inferSubTree(type, found);
		for (Object bean : found) {
			if (resolver.matches((AbstractDescriptorBean) bean)) {
				// The first match in tree order wins, and the resolver is not kept.
				resolver.resolveReference(bean);
				return;
			}
		}
		// A newer reference from the same property to the same key replaces a waiting one, so
		// setting the same string again does not pile up resolvers.
		pending.removeIf(old -> old.bean == resolver.bean
				&& old.propertyIndex == resolver.propertyIndex && old.key.equals(key));
		pending.add(resolver);
	}

	/** Called when a keyed bean of the tree is set: resolves the references waiting for it. */
	void resolvePending(AbstractDescriptorBean bean) {
		// Iterates a copy because pending shrinks in the loop; remove is true only once, so each
		// resolver is resolved at most once.
		for (Resolver resolver : new ArrayList<Resolver>(pending)) {
			if (resolver.matches(bean) && pending.remove(resolver)) {
				resolver.resolveReference(bean);
			}
		}
	}

	public void registerResolvedReference(AbstractDescriptorBean target, ResolvedReference ref) {
		// At most one back-reference per target, bean and property; a newer one replaces the
		// older.
		resolved.removeIf(old -> old.target == target && old.bean == ref.bean
				&& old.propertyIndex == ref.propertyIndex);
		resolved.add(ref);
	}

	/** What the property of bean holds now, if target has a back-reference to it; else null. */
	Object getReferencedValue(AbstractDescriptorBean target, AbstractDescriptorBean bean, int index) {
		for (ResolvedReference ref : resolved) {
			if (ref.target == target && ref.bean == bean && ref.propertyIndex == index) {
				return ref.getPropertyValue();
			}
		}
		return null;
	}

	/**
	 * Receives the bean a key resolves to, for the property of the bean that refers to it. The
	 * handback object is whatever the referring code needs again at that time.
	 */
	public abstract static class Resolver {
		final AbstractDescriptorBean bean;
		final int propertyIndex;
		private final Object handback;
		String key;
		Class type;

		public Resolver(AbstractDescriptorBean bean, int propertyIndex, Object handback) {
			this.bean = bean;
			this.propertyIndex = propertyIndex;
			this.handback = handback;
		}

		public Object getHandbackObject() {
			return handback;
		}

		public abstract void resolveReference(Object value);

		boolean matches(AbstractDescriptorBean candidate) {
			// A candidate with a null key never matches, since key.equals(null) is false.
			return type.isInstance(candidate) && key.equals(candidate._getKey());
		}
	}
}
