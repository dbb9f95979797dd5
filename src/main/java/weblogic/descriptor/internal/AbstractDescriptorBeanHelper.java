package weblogic.descriptor.internal;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;

/**
 * The work a bean class hands to its helper: key lists, array properties, property names, and
 * its hash, diff with a proposed bean and copy. Bean classes override the protected steps for
 * their own properties and call up for the rest; hashValue, update and copy are the entries.
 */
public class AbstractDescriptorBeanHelper {
	/** Separates the keys of a key list. */
	public static final String KEY_SEPARATOR = ",";

	/**
	 * The bean this helper serves; each bean class passes itself in.
	 */
	private final AbstractDescriptorBean bean;
	/**
	 * Set only while update runs computeDiff, and null otherwise, so the four-argument computeDiff
	 * works only from inside update.
	 */
	private BeanUpdateEvent diff;

	public AbstractDescriptorBeanHelper(AbstractDescriptorBean bean) {
		this.bean = bean;
	}

	public String _serializeKeyList(Object[] beans) {
		// Keys are joined in array order, e.g. beans keyed "a" and "b" give "a,b"; a null key is
		// written as "null".
		return String.join(KEY_SEPARATOR, _getKeyList(beans));
	}

	/** The keys as written; callers trim them. */
	public String[] _splitKeyList(String keys) {
		// Spaces are kept, so "a, b" gives "a" and " b"; trailing empty keys are dropped by
		// String.split.
		return keys.split(KEY_SEPARATOR);
	}

	public List<String> _getKeyList(Object[] beans) {
		List<String> keys = new ArrayList<String>();
		for (Object b : beans) {
			// Every element must be an AbstractDescriptorBean, or the cast in key throws
			// ClassCastException.
			keys.add(key(b));
		}
		return keys;
	}

	/** Drops nulls and repeats, refuses elements of another type; the array is of that type. */
	public Object[] _cleanAndValidateArray(Object[] values, Class type) {
		List<Object> kept = new ArrayList<Object>();
		for (Object value : values) {
			// Repeats are found by equals and dropped before the type check, so only first
			// occurrences are checked and kept, in their order.
			if (value != null && !kept.contains(value)) {
				if (!type.isInstance(value)) {
					throw new IllegalArgumentException(value + " is not a " + type.getName());
				}
				kept.add(value);
			}
		}
		// A zero-length array of type makes toArray return an array of that runtime type.
		return kept.toArray((Object[]) Array.newInstance(type, 0));
	}

	public void _ensureNonNull(Object value) {
		if (value == null) {
			throw new IllegalArgumentException("The value must not be null");
		}
	}

	public Object[] _extendArray(Object[] values, Class type, Object value) {
		// value is not checked against type; an unassignable value throws ArrayStoreException.
		Object[] extended = (Object[]) Array.newInstance(type, values.length + 1);
		System.arraycopy(values, 0, extended, 0, values.length);
		extended[values.length] = value;
		return extended;
	}

	/** A copy without value; of the same length when value is absent. */
	public Object[] _removeElement(Object[] values, Class type, Object value) {
		List<Object> kept = new ArrayList<Object>(Arrays.asList(values));
		// Only the first element equal to value is removed.
		kept.remove(value);
		return kept.toArray((Object[]) Array.newInstance(type, 0));
	}

	/** Orders the beans in place as their keys stand in the key list; others go last. */
	public void reorderArrayObjects(Object[] values, Object keyList) {
		List<String> order = new ArrayList<String>();
		for (String key : _splitKeyList(String.valueOf(keyList))) {
			order.add(key.trim());
		}
		// Arrays.sort is stable, so unlisted beans keep their relative order. With keys "b,a", the
		// beans a, c, b become b, a, c.
		Arrays.sort(values, Comparator.comparingInt((Object value) -> {
			int i = order.indexOf(key(value));
			return i < 0 ? order.size() : i;
		}));
	}

	private static String key(Object bean) {
		return String.valueOf(((AbstractDescriptorBean) bean)._getKey());
	}

	public String getPropertyName(int index) {
		return null;
	}

	public int getPropertyIndex(String name) {
		return -1;
	}

	/** The beans created with this bean as their parent. */
	public Iterator getChildren() {
		return bean.children.iterator();
	}

	/** The bean's hash over its set properties. */
	public long hashValue() {
		return computeHashValue(new CRC32());
	}

	/** The base bean has no properties to hash. */
	protected long computeHashValue(CRC32 crc) {
		return 0L;
	}

	/**
	 * Compares the bean with a proposed bean of its class and applies the differences to it.
	 * Returns the event that holds them.
	 */
	public BeanUpdateEvent update(AbstractDescriptorBean proposed) {
		BeanUpdateEvent event = new BeanUpdateEvent(bean, proposed);
		diff = event;
		try {
			computeDiff(proposed);
		} finally {
			diff = null;
		}
		// Updates are applied only after the whole diff is built, so every comparison sees the
		// bean's old values.
		for (BeanUpdateEvent.PropertyUpdate update : event.getUpdateList()) {
			applyPropertyUpdate(event, update);
		}
		return event;
	}

	/** The base bean has no properties to compare. */
	protected void computeDiff(AbstractDescriptorBean proposed) {
	}

	/** Records an update when the values differ; arrays of beans are compared by their keys. */
	protected void computeDiff(String name, Object value, Object proposedValue, boolean array) {
		// Bean arrays are compared as key sets, so order and repeats do not count: keys a,b equal
		// keys b,a,a.
		boolean same = array
				? new HashSet<String>(_getKeyList((Object[]) value))
						.equals(new HashSet<String>(_getKeyList((Object[]) proposedValue)))
				: Objects.equals(value, proposedValue);
		if (!same) {
			int index = getPropertyIndex(name);
			boolean set = bean._isSet(index);
			// The flags passed are: neither bean has set the property, and the proposed bean has
			// not set it.
			boolean proposedSet = ((AbstractDescriptorBean) diff.getProposedBean())._isSet(index);
			diff.addUpdate(new BeanUpdateEvent.PropertyUpdate(name,
					BeanUpdateEvent.PropertyUpdate.CHANGE, !set && !proposedSet, !proposedSet));
		}
	}

	/** The base bean has no properties to update. */
	protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
	}

	/**
	 * A copy of the bean under the same parent, leaving out the named properties (none when
	 * leaveOut is null).
	 */
	public AbstractDescriptorBean copy(List<String> leaveOut) {
		try {
			// The bean class needs a public constructor taking (DescriptorBean, int); the copy
			// gets the same parent and property index.
			AbstractDescriptorBean copy = bean.getClass()
					.getConstructor(DescriptorBean.class, int.class)
					.newInstance(bean.getParent(), bean._getPropertyIndex());
			return finishCopy(copy, true, leaveOut);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy " + bean.getClass().getName(), e);
		}
	}

	/** Copies the properties into copy; the base bean has none, deep or not. */
	protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean copy, boolean deep,
			List leaveOut) {
		return copy;
	}

	/**
	 * Adds to found (a collection) the beans of type under this bean: its children and what
	 * they hold. Bean classes add the beans their properties hold.
	 */
	protected void inferSubTree(Class type, Object found) {
		for (Iterator it = getChildren(); it.hasNext();) {
			AbstractDescriptorBean child = (AbstractDescriptorBean) it.next();
			// Each child is added if of type, then searched for the beans its own properties hold;
			// the root is not added here.
			inferSubTree(child, type, found);
			child._getHelper().inferSubTree(type, found);
		}
	}

	/** Adds value, or each element of an array value, to found if it is of type. */
	protected void inferSubTree(Object value, Class type, Object found) {
		// A null value gives one null element, which isInstance rejects, so nothing is added.
		Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
		for (Object v : values) {
			// found must be a Collection; each bean is added at most once.
			if (type.isInstance(v) && !((Collection) found).contains(v)) {
				((Collection) found).add(v);
			}
		}
	}
}
