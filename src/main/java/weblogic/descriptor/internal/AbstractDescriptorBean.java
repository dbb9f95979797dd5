package weblogic.descriptor.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import weblogic.descriptor.DescriptorBean;

/**
 * Base of the descriptor beans. A bean knows its parent and the property index it sits at,
 * keeps one set flag per property index (nothing is set after construction), has a key if its
 * class says so, and reaches its helper and the reference manager of its tree. A bean created
 * with a parent is one of the parent's children.
 */
public abstract class AbstractDescriptorBean implements DescriptorBean {
	private final AbstractDescriptorBean parent;
	private final int propertyIndex;
	final List<AbstractDescriptorBean> children = new ArrayList<AbstractDescriptorBean>();
	private final BitSet setFlags = new BitSet();
	private AbstractDescriptorBeanHelper helper;
	private ReferenceManager referenceManager;

	protected AbstractDescriptorBean() {
		// No parent and index -1 make this bean a root.
		this(null, -1);
	}

	protected AbstractDescriptorBean(DescriptorBean parent, int propertyIndex) {
		// A parent must be an AbstractDescriptorBean, otherwise the cast throws
		// ClassCastException.
		this.parent = (AbstractDescriptorBean) parent;
		this.propertyIndex = propertyIndex;
		if (parent != null) {
			// The bean joins its parent's children during construction, before any subclass fields
			// are set.
			this.parent.children.add(this);
		}
	}

	public DescriptorBean getParent() {
		return parent;
	}

	int _getPropertyIndex() {
		return propertyIndex;
	}

	/** Marks the property set; a keyed bean may be what references of its tree wait for. */
	protected void _postSet(int index, Object oldValue, Object newValue) {
		_markSet(index, true);
		// The base class has no key, so only subclasses that declare one trigger resolution.
		if (_hasKey()) {
			_getReferenceManager().resolvePending(this);
		}
	}

	protected void _markSet(int index, boolean set) {
		// The BitSet grows as needed. A negative index throws IndexOutOfBoundsException.
		setFlags.set(index, set);
	}

	protected void _unSet(int index) {
		_markSet(index, false);
	}

	/** Unsets a property of any bean, for helpers and customizers outside its class. */
	public static void _unSet(AbstractDescriptorBean bean, int index) {
		bean._unSet(index);
	}

	/**
	 * Puts a value into any bean for its customizer, which only holds the value: the property's
	 * set flag stays as it was, for the bean's own setters to mark.
	 */
	public static void _putValueKeepingSet(AbstractDescriptorBean bean, String name, Object value) {
		// If putValue marks the property through a setter, the flag read here is restored
		// afterwards. A property unset before stays unset.
		int index = bean._getHelper().getPropertyIndex(name);
		boolean set = bean._isSet(index);
		bean.putValue(name, value);
		bean._markSet(index, set);
	}

	protected void _conditionalUnset(boolean unset, int index) {
		if (unset) {
			_unSet(index);
		}
	}

	protected boolean _isSet(int index) {
		return setFlags.get(index);
	}

	public boolean _isAnythingSet() {
		// True if any one property is set.
		return !setFlags.isEmpty();
	}

	/** Whether this bean is held by the property of bean at index, alone or in an array. */
	public boolean isChildProperty(AbstractDescriptorBean bean, int index) {
		// A value the reference manager holds comes first. Otherwise the property's stored value
		// is used.
		Object value = bean._getReferenceManager().getReferencedValue(this, bean, index);
		if (value == null) {
			value = bean.getValue(bean._getHelper().getPropertyName(index));
		}
		if (value instanceof Object[]) {
			// Array elements are compared with equals. A single value is compared by identity.
			return Arrays.asList((Object[]) value).contains(this);
		}
		return value == this;
	}

	public Object _getKey() {
		return null;
	}

	public boolean _hasKey() {
		return false;
	}

	public boolean _isPropertyAKey(Munger.ReaderEventInfo info) {
		return false;
	}

	public void _validate() throws IllegalArgumentException {
	}

	public String _getElementName(int index) {
		return null;
	}

	/** The xpath of a property element: the element names from the root down, then element. */
	protected String _getPropertyXpath(String element) {
		// The root adds "", so for a child at index 2 of a root whose element name there is
		// "component", element "name" gives "/component/name".
		String own = parent == null ? "" : parent._getPropertyXpath(parent._getElementName(propertyIndex));
		return own + "/" + element;
	}

	public AbstractDescriptorBeanHelper _getHelper() {
		// Created on first use and then reused.
		if (helper == null) {
			helper = _createHelper();
		}
		return helper;
	}

	protected AbstractDescriptorBeanHelper _createHelper() {
		return new AbstractDescriptorBeanHelper(this);
	}

	/** The tree's reference manager, kept by its root bean. */
	protected ReferenceManager _getReferenceManager() {
		// Every bean of a tree shares the root's manager, which is created on first request.
		AbstractDescriptorBean root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		if (root.referenceManager == null) {
			root.referenceManager = new ReferenceManager(root);
		}
		return root.referenceManager;
	}

	/** The base bean holds no properties: subclasses handle theirs and pass the rest here. */
	public void putValue(String name, Object value) {
		// Every name reaches here only when no subclass took it, so the base rejects them all.
		throw new IllegalArgumentException("No property " + name);
	}

	public Object getValue(String name) {
		return null;
	}

	/** A keyed bean shows its key, which also orders beans in sorted copies. */
	@Override
	public String toString() {
		// A bean without a key falls back to Object.toString.
		return _hasKey() ? String.valueOf(_getKey()) : super.toString();
	}
}
