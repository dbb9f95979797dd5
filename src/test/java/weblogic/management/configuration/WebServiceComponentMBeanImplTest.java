/*
 * Tests WebServiceComponentMBeanImpl as a child of a small named Domain bean. The tests cover how
 * the name is validated, trimmed and inherited from the parent while unset, and how targets are
 * set, added, removed and resolved by name from a comma list. They also check how the bean's
 * helper hashes, updates and copies it. setUp builds a fresh domain with targets a and b and an
 * empty component under it before each test, so tests share no state. Property index 2 is the
 * name: the schema test shows it is the only key, and _unSet(2) makes isNameSet false.
 */
package weblogic.management.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import javax.management.AttributeNotFoundException;

import org.junit.Before;
import org.junit.Test;

import weblogic.descriptor.internal.AbstractDescriptorBean;

public class WebServiceComponentMBeanImplTest {
	/** A named root bean that the targets and components sit under. */
	static class Domain extends AbstractDescriptorBean implements ConfigurationMBean {
		/**
		 * Not final, so tests can rename the parent and see that an unset component name follows
		 * it on each read.
		 */
		String name = "domain";

		@Override
		public String getName() {
			return name;
		}
	}

	private Domain domain;
	private TargetMBeanImpl a;
	private TargetMBeanImpl b;
	private WebServiceComponentMBeanImpl bean;

	@Before
	public void setUp() {
		domain = new Domain();
		a = target("a");
		b = target("b");
		bean = new WebServiceComponentMBeanImpl(domain, 2);
	}

	private TargetMBeanImpl target(String name) {
		// Each target is created under the domain, which is what lets a name given to
		// setTargetsAsString find it; a target made after the string was set still resolves, as
		// the resolution test shows.
		TargetMBeanImpl target = new TargetMBeanImpl(domain, 1);
		target.setName(name);
		return target;
	}

	private WebServiceComponentMBeanImpl component(String name, String targets) throws Exception {
		WebServiceComponentMBeanImpl c = new WebServiceComponentMBeanImpl(domain, 2);
		c.setName(name);
		c.setTargetsAsString(targets);
		return c;
	}

	/**
	 * Passes only if setName throws IllegalArgumentException; any other exception propagates and
	 * fails the test.
	 */
	private static void assertRefused(String name, WebServiceComponentMBeanImpl bean) throws Exception {
		try {
			bean.setName(name);
			fail("accepted " + name);
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void nameIsTrimmedValidatedAndInheritedWhileUnset() throws Exception {
		// A fresh bean has nothing set, so getName reads the parent's name.
		assertFalse(bean._isAnythingSet());
		assertEquals("domain", bean.getName());
		// Blank, null and comma-containing names are refused and leave the name unset.
		assertRefused("  ", bean);
		assertRefused(null, bean);
		assertRefused("x,y", bean);
		assertFalse(bean.isNameSet());

		// Surrounding spaces are trimmed, and the trimmed name also serves as the key.
		bean.setName("  orders ");
		assertEquals("orders", bean.getName());
		assertEquals("orders", bean._getKey());
		bean._unSet(2);
		assertFalse(bean.isNameSet());
		assertEquals("domain", bean.getName());
		// With no parent to inherit from, an unset name reads as null.
		assertNull(new WebServiceComponentMBeanImpl().getName());
		// a touch leaves an unset name following the parent's
		bean.touch();
		domain.name = "renamed";
		assertFalse(bean.isNameSet());
		assertEquals("renamed", bean.getName());
	}

	@Test
	public void targetsAreSetAddedAndRemoved() throws Exception {
		// Nulls and repeats are dropped: {a, null, a} becomes {a}.
		bean.setTargets(new TargetMBean[] { a, null, a });
		assertArrayEquals(new TargetMBean[] { a }, bean.getTargets());
		assertTrue(bean.isTargetsSet());
		// addTarget reports true even for a target already present, without adding it twice.
		assertTrue(bean.addTarget(b));
		assertTrue(bean.addTarget(b));
		assertArrayEquals(new TargetMBean[] { a, b }, bean.getTargets());
		// A target that was never added gives false.
		assertFalse(bean.removeTarget(target("c")));
		assertTrue(bean.removeTarget(a));
		assertArrayEquals(new TargetMBean[] { b }, bean.getTargets());
		// Null clears the targets; getTargets then gives an empty array, not null.
		bean.setTargets(null);
		assertEquals(0, bean.getTargets().length);
	}

	@Test
	public void targetsAsStringResolveInTheTreeInTheStringsOrder() throws Exception {
		// Spaces around each name are trimmed and unknown names are skipped: with no target c yet,
		// "c, b ,a" gives {b, a}.
		bean.setTargetsAsString("c, b ,a");
		assertArrayEquals(new TargetMBean[] { b, a }, bean.getTargets());
		// Names are resolved at each read, so creating c now makes it appear first, in the
		// string's order.
		TargetMBeanImpl c = target("c");
		assertArrayEquals(new TargetMBean[] { c, b, a }, bean.getTargets());
		// The string form joins names with commas and no spaces.
		assertEquals("c,b,a", bean.getTargetsAsString());

		bean.setTargetsAsString("a");
		assertArrayEquals(new TargetMBean[] { a }, bean.getTargets());
		// An empty string clears the targets but still counts as set.
		bean.setTargetsAsString("");
		assertEquals(0, bean.getTargets().length);
		assertTrue(bean.isTargetsSet());
	}

	@Test
	public void activatedTargetsApplicationAndDynamicallyCreatedAreKept() throws Exception {
		bean.addActivatedTarget(a);
		// A repeated activation is kept once.
		bean.addActivatedTarget(a);
		assertArrayEquals(new TargetMBean[] { a }, bean.getActivatedTargets());
		assertTrue(bean.activated(a));
		assertFalse(bean.activated(b));
		bean.removeActivatedTarget(a);
		assertFalse(bean.activated(a));

		ApplicationMBean app = () -> "shop";
		bean.setApplication(app);
		assertSame(app, bean.getApplication());
		// setApplication marks nothing set: it calls no _postSet
		assertFalse(bean.isApplicationSet());
		// The flag reads back true, though it does not count as set.
		bean.setDynamicallyCreated(true);
		assertTrue(bean.isDynamicallyCreated());
	}

	@Test
	public void freezeKeepsTheCurrentValueAndRestoreUnsetsIt() throws Exception {
		// Freezing stores the inherited "domain" as a set value, so renaming the parent no longer
		// changes it; restoring unsets it, and reading follows the parent again.
		bean.freezeCurrentValue("Name");
		domain.name = "renamed";
		assertTrue(bean.isNameSet());
		assertEquals("domain", bean.getName());
		bean.restoreDefaultValue("Name");
		assertEquals("renamed", bean.getName());

		// setDynamicallyCreated alone leaves the attribute unset; freezing marks it set, and
		// restoring returns the default false.
		bean.setDynamicallyCreated(true);
		assertFalse(bean.isDynamicallyCreatedSet());
		bean.freezeCurrentValue("DynamicallyCreated");
		assertTrue(bean.isDynamicallyCreatedSet());
		bean.restoreDefaultValue("DynamicallyCreated");
		assertFalse(bean.isDynamicallyCreated());
		// An attribute name the bean does not have throws AttributeNotFoundException.
		try {
			bean.restoreDefaultValue("Nothing");
			fail();
		} catch (AttributeNotFoundException expected) {
		}
	}

	@Test
	public void hashIgnoresTheTargetsOrderAndFollowsTheName() throws Exception {
		// The same name with targets "a,b" and "b,a" hashes the same; another name hashes
		// differently.
		long hash = component("orders", "a,b")._getHelper().hashValue();
		assertEquals(hash, component("orders", "b,a")._getHelper().hashValue());
		assertNotEquals(hash, component("billing", "a,b")._getHelper().hashValue());
	}

	@Test
	public void updateFromAProposedBeanAppliesNameAndTargetsOnly() throws Exception {
		WebServiceComponentMBeanImpl source = component("orders", "a");
		source.addActivatedTarget(a);
		// The proposed bean's name and targets replace the source's, in the proposed order {b, a},
		// while the activated targets stay as they were.
		source._getHelper().update(component("billing", "b,a"));
		assertEquals("billing", source.getName());
		assertArrayEquals(new TargetMBean[] { b, a }, source.getTargets());
		assertArrayEquals(new TargetMBean[] { a }, source.getActivatedTargets());

		// An unset name on the proposed bean leaves the name unset, read from the parent.
		WebServiceComponentMBeanImpl proposed = component("x", "b,a");
		proposed._unSet(2);
		source._getHelper().update(proposed);
		assertFalse(source.isNameSet());
		assertEquals("domain", source.getName());
	}

	@Test
	public void copyCarriesNameAndTargetsUnlessLeftOut() throws Exception {
		WebServiceComponentMBeanImpl source = component("orders", "b,a");
		// A null exclusion list copies both name and targets; listing "Name" leaves the copy's
		// name unset but still copies the targets in order.
		WebServiceComponentMBeanImpl copy = (WebServiceComponentMBeanImpl) source._getHelper().copy(null);
		assertEquals("orders", copy.getName());
		assertArrayEquals(new TargetMBean[] { b, a }, copy.getTargets());

		copy = (WebServiceComponentMBeanImpl) source._getHelper().copy(Collections.singletonList("Name"));
		assertFalse(copy.isNameSet());
		assertEquals("b,a", copy.getTargetsAsString());
	}

	@Test
	public void schemaHelperMapsElementNamesBothWaysAndNamesTheKey() {
		WebServiceComponentMBeanImpl.SchemaHelper2 schema = new WebServiceComponentMBeanImpl.SchemaHelper2();
		// Each listed property index round-trips through its element name and through its property
		// name.
		for (int index : new int[] { 2, 7, 9, 11, 13 }) {
			assertEquals(index, schema.getPropertyIndex(schema.getElementName(index)));
			assertEquals(index, bean._getHelper().getPropertyIndex(bean._getHelper().getPropertyName(index)));
		}
		assertEquals("activated-target", bean._getElementName(13));
		// An unknown element name gives -1.
		assertEquals(-1, schema.getPropertyIndex("nothing"));
		assertTrue(schema.isKey(2));
		assertFalse(schema.isKey(9));
		assertArrayEquals(new String[] { "name" }, schema.getKeyElementNames());
	}
}
