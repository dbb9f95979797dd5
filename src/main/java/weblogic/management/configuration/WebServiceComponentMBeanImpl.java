/*
 * Implements the configuration bean for a web service component on top of the web app component
 * bean. Most attribute reads, and the Name, Targets and Application writes, go to a
 * WebServiceComponent customizer built in each constructor. Property indexes 2, 7, 9, 11 and 13
 * stand for Name, DynamicallyCreated, Targets, Application and ActivatedTargets in set-tracking,
 * in the nested Helper and in SchemaHelper2, which map those indexes to property names and XML
 * element names. Setters validate their input, register target references with the reference
 * manager, hand the value on and then report the change through _postSet. The Helper hashes,
 * diffs, copies and applies updates for this bean, while putValue and getValue read and write the
 * raw fields by name.
 */
package weblogic.management.configuration;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.ReferenceManager;
import weblogic.descriptor.internal.ResolvedReference;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.management.DistributedManagementException;
import weblogic.management.ManagementException;
import weblogic.management.mbeans.custom.WebServiceComponent;
import weblogic.utils.ArrayUtils;
import weblogic.utils.collections.CombinedIterator;

public class WebServiceComponentMBeanImpl extends WebAppComponentMBeanImpl
		implements WebServiceComponentMBean, Serializable {
	/**
	 * Raw backing fields, read and written by name through getValue and putValue;
	 * setActivatedTargets and setDynamicallyCreated also write their fields here directly.
	 */
	private TargetMBean[] _ActivatedTargets;
	private ApplicationMBean _Application;
	private boolean _DynamicallyCreated;
	private String _Name;
	private TargetMBean[] _Targets;
	private WebServiceComponent _customizer;
	/**
	 * Shared by all instances and created on the first call to _getSchemaHelper2.
	 */
	private static SchemaHelper2 _schemaHelper;

	/**
	 * The customizer must exist before _initializeProperty(-1), because the full reset calls
	 * setApplication, setName and setTargets on it. Runtime exceptions from its constructor are
	 * rethrown as they are, and checked ones are wrapped in UndeclaredThrowableException.
	 */
	public WebServiceComponentMBeanImpl() {
		try {
			_customizer = new WebServiceComponent(this);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}

			throw new UndeclaredThrowableException(e);
		}
		_initializeProperty(-1);
	}

	/**
	 * Same as the no-argument constructor, except that the superclass first attaches this bean to
	 * its parent at the given property index.
	 */
	public WebServiceComponentMBeanImpl(DescriptorBean parent,
			int propertyIndex) {
		super(parent, propertyIndex);
		try {
			_customizer = new WebServiceComponent(this);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}

			throw new UndeclaredThrowableException(e);
		}
		_initializeProperty(-1);
	}

	@Override
	public ApplicationMBean getApplication() {
		return _customizer.getApplication();
	}

	@Override
	public String getName() {
		// While Name is unset, the parent's name is returned. With no parent, the cast call throws
		// NullPointerException, which is swallowed so that the customizer's name is returned
		// instead.
		if (!_isSet(2)) {
			try {
				return ((ConfigurationMBean) getParent()).getName();
			} catch (NullPointerException ex) {

			}
		}
		return _customizer.getName();
	}

	@Override
	public TargetMBean[] getTargets() {
		return _customizer.getTargets();
	}

	@Override
	public String getTargetsAsString() {
		// Serializes the current targets into the key-list string format that setTargetsAsString
		// parses.
		return _getHelper()._serializeKeyList(getTargets());
	}

	@Override
	public boolean isApplicationInherited() {
		return false;
	}

	@Override
	public boolean isApplicationSet() {
		return _isSet(11);
	}

	@Override
	public boolean isNameInherited() {
		return false;
	}

	@Override
	public boolean isNameSet() {
		return _isSet(2);
	}

	@Override
	public boolean isTargetsInherited() {
		return false;
	}

	@Override
	public boolean isTargetsSet() {
		return _isSet(9);
	}

	@Override
	public void setTargetsAsString(String value) {
		// A null or empty string resets Targets to its initial empty array and reports the old and
		// new arrays through _postSet.
		if ((value == null) || (value.length() == 0)) {
			TargetMBean[] old = _Targets;
			_initializeProperty(9);
			_postSet(9, old, _Targets);
		} else {
			// The split names are compared with the key list of the _Targets field. For example,
			// with current keys [A, B] and value "B,C", B is found and dropped from remove, which
			// leaves [A], and C goes to add; so C is registered and A is removed.
			String[] existing = _getHelper()._splitKeyList(value);
			List<String> add = new ArrayList();
			List<String> remove = _getHelper()._getKeyList(_Targets);

			for (int i = 0; i < existing.length; i++) {
				String bean = existing[i];
				if (bean != null) {
					// Names are trimmed before the comparison so that surrounding spaces do not
					// keep a name from matching an existing key.
					bean = bean.trim();
				}
				if (remove.contains(bean)) {
					remove.remove(bean);
				} else {
					add.add(bean);
				}
			}

			// Each new name is registered as an unresolved reference. Once the reference manager
			// resolves it to a TargetMBean, addTarget appends it and _Targets is reordered using
			// the resolver's handback object.
			for (String s : add) {
				this._getReferenceManager()
						.registerUnresolvedReference(
								s,
								TargetMBean.class,
								new ReferenceManager.Resolver(this, 9, value) {
									public void resolveReference(Object value) {
										try {
											WebServiceComponentMBeanImpl.this
													.addTarget((TargetMBean) value);
											WebServiceComponentMBeanImpl.this
													._getHelper()
													.reorderArrayObjects(
															WebServiceComponentMBeanImpl.this._Targets,
															this.getHandbackObject());
										} catch (RuntimeException re) {
											throw re;
										} catch (Exception e) {
											// addTarget declares checked exceptions that
											// resolveReference cannot pass on, so they become an
											// AssertionError.
											throw new AssertionError(
													"Impossible exception: " + e);
										}
									}
								});
			}
			// Targets are matched to the removed names by getName. After one match the break ends
			// the scan for that name, so each name removes at most one target.
			for (String s : remove) {
				for (TargetMBean target : _Targets) {
					if (s.equals(target.getName()))
						try {
							removeTarget(target);
							break;
						} catch (RuntimeException re) {
							throw re;
						} catch (Exception e) {
							throw new AssertionError("Impossible exception: "
									+ e);
						}
				}
			}
		}
	}

	@Override
	public void setApplication(ApplicationMBean application)
			throws InvalidAttributeValueException {
		_customizer.setApplication(application);
	}

	@Override
	public void setName(String name) throws InvalidAttributeValueException,
			ManagementException {
		// The name is trimmed and must then be non-empty, non-null and pass
		// ConfigurationValidator. The old value comes from getName, so it can be the parent's name
		// when Name was unset.
		name = name == null ? null : name.trim();
		weblogic.descriptor.beangen.LegalChecks.checkNonEmptyString("Name",
				name);
		weblogic.descriptor.beangen.LegalChecks.checkNonNull("Name", name);
		ConfigurationValidator.validateName(name);

		String old = getName();
		_customizer.setName(name);
		_postSet(2, old, name);
	}

	@Override
	public void setTargets(TargetMBean[] targets)
			throws InvalidAttributeValueException,
			DistributedManagementException {
		// A null array is treated as empty. After _cleanAndValidateArray, each non-null target is
		// registered as a resolved reference whose current value is read back through getTargets.
		targets = targets == null ? new TargetMBeanImpl[0] : targets;
		targets = (TargetMBean[]) _getHelper()
				._cleanAndValidateArray(targets, TargetMBean.class);

		for (int i = 0; i < targets.length; i++) {
			if (targets[i] != null) {
				ResolvedReference ref = new ResolvedReference(this, 9,
						(AbstractDescriptorBean) targets[i]) {
					protected Object getPropertyValue() {
						return WebServiceComponentMBeanImpl.this.getTargets();
					}
				};

				this._getReferenceManager().registerResolvedReference(
						(AbstractDescriptorBean) targets[i], ref);
			}
		}

		TargetMBean[] old = getTargets();
		_customizer.setTargets(targets);
		_postSet(9, old, targets);
	}

	@Override
	public boolean addTarget(TargetMBean value)
			throws InvalidAttributeValueException,
			DistributedManagementException {
		this._getHelper()._ensureNonNull(value);
		// If the value is already a child of property 9 on this bean, true is returned with no
		// change. Otherwise the value is appended with _extendArray and the whole array is
		// replaced through setTargets, so validation and reference registration run again for
		// every element.
		if (((AbstractDescriptorBean) value).isChildProperty(this, 9)) {
			return true;
		}
		TargetMBean[] _new = (TargetMBean[]) this
				._getHelper()._extendArray(getTargets(), TargetMBean.class,
						value);
		try {
			setTargets(_new);
		} catch (Exception e) {
			// Checked exceptions that this method declares are rethrown with their own type; any
			// other checked exception is wrapped.
			if ((e instanceof RuntimeException)) {
				throw ((RuntimeException) e);
			}
			if ((e instanceof InvalidAttributeValueException)) {
				throw ((InvalidAttributeValueException) e);
			}
			if ((e instanceof DistributedManagementException)) {
				throw ((DistributedManagementException) e);
			}

			throw new UndeclaredThrowableException(e);
		}

		return true;
	}

	@Override
	public boolean removeTarget(TargetMBean value)
			throws InvalidAttributeValueException,
			DistributedManagementException {
		TargetMBean[] _old = getTargets();
		TargetMBean[] _new = (TargetMBean[]) _getHelper()
				._removeElement(_old, TargetMBean.class, value);
		// An unchanged length means the value was not present, and false is returned. For example,
		// removing T from [A, T] gives [A], so the length falls from 2 to 1, setTargets runs and
		// true is returned.
		if (_new.length != _old.length) {
			try {
				setTargets(_new);
			} catch (Exception e) {
				if ((e instanceof RuntimeException)) {
					throw ((RuntimeException) e);
				}
				if ((e instanceof InvalidAttributeValueException)) {
					throw ((InvalidAttributeValueException) e);
				}
				if ((e instanceof DistributedManagementException)) {
					throw ((DistributedManagementException) e);
				}

				throw new UndeclaredThrowableException(e);
			}

			return true;
		}
		return false;
	}

	@Override
	public TargetMBean[] getActivatedTargets() {
		return _customizer.getActivatedTargets();
	}

	@Override
	public boolean isActivatedTargetsInherited() {
		return false;
	}

	@Override
	public boolean isActivatedTargetsSet() {
		return _isSet(13);
	}

	@Override
	public void addActivatedTarget(TargetMBean value) {
		this._getHelper()._ensureNonNull(value);
		// Unlike addTarget, this returns nothing when the value is already a child of property 13.
		// It extends the array from getActivatedTargets and stores it through setActivatedTargets.
		if (((AbstractDescriptorBean) value).isChildProperty(this, 13))
			return;
		TargetMBean[] _new = (TargetMBean[]) this._getHelper()
				._extendArray(getActivatedTargets(), TargetMBean.class, value);
		try {
			setActivatedTargets(_new);
		} catch (Exception e) {
			// setActivatedTargets declares no checked exceptions, so any checked exception is
			// wrapped rather than rethrown by type.
			if ((e instanceof RuntimeException)) {
				throw ((RuntimeException) e);
			}

			throw new UndeclaredThrowableException(e);
		}
	}

	@Override
	public void removeActivatedTarget(TargetMBean value) {
		TargetMBean[] _old = getActivatedTargets();
		TargetMBean[] _new = (TargetMBean[]) _getHelper()
				._removeElement(_old, TargetMBean.class, value);
		if (_new.length != _old.length)
			try {
				setActivatedTargets(_new);
			} catch (Exception e) {
				if ((e instanceof RuntimeException)) {
					throw ((RuntimeException) e);
				}

				throw new UndeclaredThrowableException(e);
			}
	}

	@Override
	public void setActivatedTargets(TargetMBean[] targets) {
		// A null array becomes an empty one. The value is stored straight into the field, with no
		// _postSet call.
		targets = targets == null ? new TargetMBeanImpl[0] : targets;
		_ActivatedTargets = targets;
	}

	@Override
	public boolean activated(TargetMBean target) {
		return _customizer.activated(target);
	}

	@Override
	public void refreshDDsIfNeeded(String[] changedNames) {
		_customizer.refreshDDsIfNeeded(changedNames);
	}

	@Override
	public void touch() throws ConfigurationException {
		_customizer.touch();
	}

	@Override
	public void freezeCurrentValue(String attribute)
			throws AttributeNotFoundException, MBeanException {
		_customizer.freezeCurrentValue(attribute);
	}

	@Override
	public void restoreDefaultValue(String attribute)
			throws AttributeNotFoundException {
		_customizer.restoreDefaultValue(attribute);
	}

	@Override
	public boolean isDynamicallyCreated() {
		return _customizer.isDynamicallyCreated();
	}

	@Override
	public boolean isDynamicallyCreatedInherited() {
		return false;
	}

	@Override
	public boolean isDynamicallyCreatedSet() {
		return _isSet(7);
	}

	@Override
	public void setDynamicallyCreated(boolean dynamicallyCreated)
			throws InvalidAttributeValueException {
		// Writes the field directly, with no _postSet call.
		_DynamicallyCreated = dynamicallyCreated;
	}

	@Override
	public Object _getKey() {
		// The key is the effective name, so it can come from the parent when Name is unset.
		return getName();
	}

	@Override
	public void _validate() throws IllegalArgumentException {
		super._validate();
	}

	@Override
	public boolean _hasKey() {
		return true;
	}

	@Override
	public boolean _isPropertyAKey(Munger.ReaderEventInfo info) {
		String str = info.getElementName();
		// The element name is switched on its length first. Only a four-character name equal to
		// "name" is checked against this bean's name xpath, and everything else goes to the
		// superclass.
		switch (str.length()) {
		case 4:
			if (str.equals("name")) {
				return info
						.compareXpaths(_getPropertyXpath("name"));
			}
		}

		return super._isPropertyAKey(info);
	}

	@Override
	protected void _unSet(int index) {
		// _initializeProperty returns true only for indexes this class handles (2, 7, 9, 11 and
		// 13). Those are reset here and marked unset, while any other index goes to the
		// superclass.
		if (!_initializeProperty(index))
			super._unSet(index);
		else
			_markSet(index, false);
	}

	@Override
	protected AbstractDescriptorBeanHelper _createHelper() {
		return new Helper(this);
	}

	@Override
	public boolean _isAnythingSet() {
		return super._isAnythingSet();
	}

	// Resets a single property, or all of them (by falling through) when idx is -1.
	private boolean _initializeProperty(int idx) {
		// With idx -1 the switch starts at 13 and falls through every case, resetting
		// ActivatedTargets, Application, Name, Targets and DynamicallyCreated in that order. With
		// a specific index only its case runs, and it returns true.
		boolean initOne = idx > -1;
		if (!initOne) {
			idx = 13;
		}
		try {
			switch (idx) {
			case 13:
				_ActivatedTargets = new TargetMBean[0];
				if (initOne)
					return true;
			case 11:
				_customizer.setApplication(null);
				if (initOne)
					return true;
			case 2:
				_customizer.setName(null);
				if (initOne)
					return true;
			case 9:
				_customizer.setTargets(new TargetMBean[0]);
				if (initOne)
					return true;
			case 7:
				_DynamicallyCreated = false;
				if (initOne)
					return true;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw ((Error) new AssertionError("Impossible Exception")
					.initCause(e));
		}

		// This is reached after a full reset, which returns true, or when a single index matched
		// no case, which returns false.
		if (!initOne)
			return true;
		return false;
	}

	/**
	 * A helper bound to one bean that adds this bean's five properties. Each method handles its
	 * own indexes or names and passes everything else to the superclass helper.
	 */
	protected static class Helper extends WebAppComponentMBeanImpl.Helper {
		private WebServiceComponentMBeanImpl bean;

		protected Helper(WebServiceComponentMBeanImpl bean) {
			super(bean);
			this.bean = bean;
		}

		public String getPropertyName(int index) {
			switch (index) {
			case 2:
				return "Name";
			case 7:
				return "DynamicallyCreated";
			case 9:
				return "Targets";
			case 11:
				return "Application";
			case 13:
				return "ActivatedTargets";
			}
			return super.getPropertyName(index);
		}

		public int getPropertyIndex(String name) {
			if (name.equals("ActivatedTargets")) {
				return 13;
			}
			if (name.equals("Application")) {
				return 11;
			}
			if (name.equals("Name")) {
				return 2;
			}
			if (name.equals("Targets")) {
				return 9;
			}
			if (name.equals("DynamicallyCreated")) {
				return 7;
			}
			return super.getPropertyIndex(name);
		}

		public Iterator getChildren() {
			// This bean adds no child beans of its own, so the iterator is built from an empty
			// list.
			return new CombinedIterator(new ArrayList());
		}

		/**
		 * Builds one string from the superclass hash, when that hash is non-zero, followed by each
		 * set property as its name and then its value. Arrays are copied and sorted first, so
		 * element order does not change the result. The string's bytes go into the same CRC32. For
		 * example, with only Name set to "ws1" and a superclass result of 0, the string hashed is
		 * "Namews1".
		 */
		protected long computeHashValue(CRC32 crc) {
			try {
				StringBuffer buf = new StringBuffer();
				long l = super.computeHashValue(crc);
				if (l != 0L)
					buf.append(String.valueOf(l));
				l = 0L;

				if (bean.isActivatedTargetsSet()) {
					buf.append("ActivatedTargets");
					buf.append(Arrays.toString(ArrayUtils
							.copyAndSort(bean.getActivatedTargets())));
				}
				if (bean.isApplicationSet()) {
					buf.append("Application");
					buf.append(String.valueOf(bean
							.getApplication()));
				}
				if (bean.isNameSet()) {
					buf.append("Name");
					buf.append(String.valueOf(bean.getName()));
				}
				if (bean.isTargetsSet()) {
					buf.append("Targets");
					buf.append(Arrays.toString(ArrayUtils
							.copyAndSort(bean.getTargets())));
				}
				if (bean.isDynamicallyCreatedSet()) {
					buf.append("DynamicallyCreated");
					buf.append(String.valueOf(bean
							.isDynamicallyCreated()));
				}
				crc.update(buf.toString().getBytes());
				return crc.getValue();
			} catch (Exception e) {
				throw ((Error) new AssertionError("Impossible Exception")
						.initCause(e));
			}
		}

		protected void computeDiff(AbstractDescriptorBean ab) {
			try {
				super.computeDiff(ab);
				WebServiceComponentMBeanImpl comp = (WebServiceComponentMBeanImpl) ab;
				// Only Name and Targets are compared with the other bean; ActivatedTargets,
				// Application and DynamicallyCreated are not diffed here.
				computeDiff("Name", bean.getName(), comp.getName(), false);
				computeDiff("Targets", bean.getTargets(), comp.getTargets(),
						true);
			} catch (Exception e) {
				throw ((Error) new AssertionError("Impossible Exception")
						.initCause(e));
			}
		}

		protected void applyPropertyUpdate(BeanUpdateEvent e,
				BeanUpdateEvent.PropertyUpdate pu) {
			try {
				WebServiceComponentMBeanImpl ab = (WebServiceComponentMBeanImpl) e
						.getSourceBean();
				WebServiceComponentMBeanImpl proposed = (WebServiceComponentMBeanImpl) e
						.getProposedBean();
				String properyName = pu.getPropertyName();
				// Derived updates are ignored, as are ActivatedTargets and Application. Targets
				// are applied through setTargetsAsString, so only added or removed names change,
				// and after each copy the property is unset again if the update was an unset.
				if (pu.isDerivedUpdate())
					return;

				if (properyName.equals("ActivatedTargets")
						|| properyName.equals("Application"))
					return;
				if (properyName.equals("Name")) {
					ab.setName(proposed.getName());
					ab._conditionalUnset(pu.isUnsetUpdate(), 2);
				} else if (properyName.equals("Targets")) {
					ab.setTargetsAsString(proposed.getTargetsAsString());
					ab._conditionalUnset(pu.isUnsetUpdate(), 9);
				} else if (!properyName.equals("DynamicallyCreated")) {
					super.applyPropertyUpdate(e, pu);
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception e2) {
				throw ((Error) new AssertionError("Impossible Exception")
						.initCause(e2));
			}
		}

		protected AbstractDescriptorBean finishCopy(
				AbstractDescriptorBean copy,
				boolean deep, List leaveOut) {
			try {
				WebServiceComponentMBeanImpl componentCopy = (WebServiceComponentMBeanImpl) copy;
				super.finishCopy(componentCopy,
						deep, leaveOut);
				// Name and Targets are copied only when they are set on the source and not named
				// in leaveOut. Targets are unset on the copy first and then passed as a key-list
				// string, so the copy resolves the targets by name through its own reference
				// manager.
				if ((leaveOut == null)
						|| (!leaveOut.contains("Name"))) {
					if (bean.isNameSet()) {
						componentCopy.setName(bean
								.getName());
					}
				}
				if ((leaveOut == null)
						|| (!leaveOut
								.contains("Targets"))) {
					if (bean.isTargetsSet()) {
						componentCopy._unSet(
								componentCopy, 9);
						componentCopy
								.setTargetsAsString(bean.getTargetsAsString());
					}
				}
				return componentCopy;
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception e) {
				throw ((Error) new AssertionError("Impossible Exception")
						.initCause(e));
			}
		}

		protected void inferSubTree(Class type, Object found) {
			// After the superclass properties, the three properties that hold references
			// (ActivatedTargets, Application and Targets) are also searched.
			super.inferSubTree(type, found);
			inferSubTree(bean.getActivatedTargets(), type, found);
			inferSubTree(bean.getApplication(), type, found);
			inferSubTree(bean.getTargets(), type, found);
		}
	}

	public String _getElementName(int i) {
		return _getSchemaHelper2().getElementName(i);
	}

	public Munger.SchemaHelper _getSchemaHelper() {
		return null;
	}

	protected String getSchemaLocation() {
		return "http://xmlns.oracle.com/weblogic/1.0/domain.xsd";
	}

	protected String getTargetNamespace() {
		return "http://xmlns.oracle.com/weblogic/domain";
	}

	public SchemaHelper _getSchemaHelper2() {
		if (_schemaHelper == null) {
			_schemaHelper = new SchemaHelper2();
		}
		return _schemaHelper;
	}

	/**
	 * Maps this bean's XML element names to the same indexes Helper uses. Each lookup switches on
	 * the name's length and then confirms the name with equals; for example, "target" has length 6
	 * and gives 9, while unknown names go to the superclass.
	 */
	public static class SchemaHelper2 extends WebAppComponentMBeanImpl.SchemaHelper2
			implements SchemaHelper {
		public int getPropertyIndex(String elementName) {
			switch (elementName.length()) {
			case 4:
				if (elementName.equals("name")) {
					return 2;
				}
				break;
			case 6:
				if (elementName.equals("target")) {
					return 9;
				}
				break;
			case 11:
				if (elementName.equals("application")) {
					return 11;
				}
				break;
			case 16:
				if (elementName.equals("activated-target")) {
					return 13;
				}
				break;
			case 19:
				if (elementName.equals("dynamically-created")) {
					return 7;
				}
				break;
			default:
				break;
			}

			return super.getPropertyIndex(elementName);
		}

		public SchemaHelper getSchemaHelper(int propertyIndex) {
			switch (propertyIndex) {
			}

			return super.getSchemaHelper(propertyIndex);
		}

		public String getElementName(int propertyIndex) {
			switch (propertyIndex) {
			case 2:
				return "name";
			case 7:
				return "dynamically-created";
			case 9:
				return "target";
			case 11:
				return "application";
			case 13:
				return "activated-target";
			}

			return super.getElementName(propertyIndex);
		}

		/**
		 * Indexes 9 and 13 are this class's two target arrays. The other indexes listed are also
		 * reported as arrays before the call is passed to the superclass.
		 */
		public boolean isArray(int propertyIndex) {
			switch (propertyIndex) {
			case 9:
				return true;
			case 13:
				return true;
			case 14:
				return true;
			case 15:
				return true;
			case 16:
				return true;
			case 26:
				return true;
			case 31:
				return true;
			}

			return super.isArray(propertyIndex);
		}

		public boolean isBean(int propertyIndex) {
			switch (propertyIndex) {
			}

			return super.isBean(propertyIndex);
		}

		/**
		 * Only Name, at index 2, is a key here, which matches getKeyElementNames and hasKey.
		 */
		public boolean isKey(int propertyIndex) {
			switch (propertyIndex) {
			case 2:
				return true;
			}

			return super.isKey(propertyIndex);
		}

		public boolean hasKey() {
			return true;
		}

		public String[] getKeyElementNames() {
			List c = new ArrayList();
			c.add("name");
			return (String[]) c.toArray(new String[0]);
		}
	}

	public String getType() {
		return "WebServiceComponent";
	}

	public void putValue(String name, Object v) {
		// Writes the raw fields by name and reports each change through _postSet, except
		// "customizer", which only replaces the object that most getters delegate to. Unknown
		// names go to the superclass.
		if (name.equals("ActivatedTargets")) {
			TargetMBean[] oldVal = _ActivatedTargets;
			_ActivatedTargets = (TargetMBean[]) v;
			_postSet(13, oldVal, _ActivatedTargets);
		} else {
			if (name.equals("Application")) {
				ApplicationMBean oldVal = _Application;
				_Application = (ApplicationMBean) v;
				_postSet(11, oldVal, _Application);
				return;
			}
			if (name.equals("DynamicallyCreated")) {
				boolean oldVal = _DynamicallyCreated;
				// v must be a Boolean; any other value fails at the cast, and null fails when it
				// is unboxed.
				_DynamicallyCreated = ((Boolean) v).booleanValue();
				_postSet(7, oldVal, _DynamicallyCreated);
				return;
			}
			if (name.equals("Name")) {
				String oldVal = _Name;
				_Name = ((String) v);
				_postSet(2, oldVal, _Name);
				return;
			}
			if (name.equals("Targets")) {
				TargetMBean[] oldVal = _Targets;
				_Targets = (TargetMBean[]) v;
				_postSet(9, oldVal, _Targets);
				return;
			}
			if (name.equals("customizer")) {
				_customizer = (WebServiceComponent) v;
				return;
			}
			super.putValue(name, v);
		}

	}

	/**
	 * Returns the raw field values by name, not the values the getters obtain from the customizer,
	 * and boxes DynamicallyCreated into a new Boolean.
	 */
	public Object getValue(String name) {
		if (name.equals("ActivatedTargets")) {
			return _ActivatedTargets;
		}
		if (name.equals("Application")) {
			return _Application;
		}
		if (name.equals("DynamicallyCreated")) {
			return new Boolean(_DynamicallyCreated);
		}
		if (name.equals("Name")) {
			return _Name;
		}
		if (name.equals("Targets")) {
			return _Targets;
		}
		if (name.equals("customizer")) {
			return _customizer;
		}
		return super.getValue(name);
	}
}
