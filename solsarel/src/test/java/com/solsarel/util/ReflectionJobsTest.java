/*
 * Tests the reflection helpers on a small Item bean. Item has a getter for name, an "is" getter
 * for active and a setter for name that does nothing. BeanPropertie is parsed from
 * "class[id]method" text, and ReflectComparator sorts and groups a list by the value of a method.
 * LableHelper is run against files in a relative "C:" folder. For that test, ReflectionHelper's
 * static entity set is swapped so that only Item is managed, and it is restored afterwards.
 */
package com.solsarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.solsarel.util.hibernate.BeanPropertie;
import com.solsarel.util.hibernate.ReflectionHelper;
import com.solsarel.util.miscs.LableHelper;
import com.solsarel.util.miscs.ReflectComparator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;

public class ReflectionJobsTest {

	public static class Item implements Comparable<Item> {
		private final String name;
		private final boolean active;
		public Item(String name, boolean active) { this.name = name; this.active = active; }
		public String getName() { return name; }
		public boolean isActive() { return active; }
		public void setName(String name) { }
		public int compareTo(Item other) { return 0; }
	}

	@Test
	public void beanPropertieReadsClassIdAndProperty() throws Exception {
		// From "class[7]getName" the parser takes the class, the id 7 and the property "name", and
		// from that property it finds both the getter and the setter.
		BeanPropertie propertie = new BeanPropertie(Item.class.getName() + "[7]getName");
		assertEquals(Item.class, propertie.getClassPropertie());
		assertEquals(Long.valueOf(7), propertie.getID());
		assertEquals("name", propertie.getPropertieName());
		assertEquals("getName", propertie.getGetter().getName());
		assertEquals("setName", propertie.getSeter().getName());
		assertEquals("isActive", new BeanPropertie(Item.class, "active").getGetter().getName());
		// getClass also counts as a getter, so at least name, active and class are found.
		assertTrue(BeanPropertie.findAllBeanProperties(Item.class).size() >= 3);
		assertTrue(ReflectionHelper.getInstance().getMethodMap(Item.class).containsKey("getName"));
	}

	@Test(expected = ClassNotFoundException.class)
	public void beanPropertieOfAnUnknownClassFails() throws Exception {
		new BeanPropertie("no.such.Type[1]getName");
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	public void reflectComparatorSortsAndGroupsByMethod() throws Exception {
		List items = new ArrayList(Arrays.asList(new Item("c", true), new Item("a", false), new Item("b", true), new Item("a", true)));
		ReflectComparator comparator = new ReflectComparator(Item.class, "getName");
		// With false the order is descending, so "c" comes first and the two "a" items come last.
		comparator.sort(items, false);
		assertEquals("c", ((Item) items.get(0)).getName());
		assertEquals("a", ((Item) items.get(3)).getName());
		Collection<Collection> groups = comparator.groupBy(items);
		// Items with equal names form one group: c, b and a give three groups. The first group
		// returned holds two items, so it must be the "a" group.
		assertEquals(3, groups.size());
		assertEquals(2, groups.iterator().next().size());
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void lableHelperFindsEachLabelWhereverItStandsAndKeepsTheMissingOnes() throws Exception {
		// the helper reads and writes C:/..., which is a folder of the working directory only off Windows
		assumeFalse(File.separatorChar == '\\');
		String c = Item.class.getName();
		List<String> labels = Arrays.asList(c + ".active=Aktiv", c + ".class=Klasse", c + ".name=Name", c + "=Eintrag");
		List<String> reversed = new ArrayList<String>(labels);
		Collections.reverse(reversed);
		// getInstance runs before the set is saved, because LableHelper calls it too before
		// reading setManagedEntities.
		ReflectionHelper.getInstance();
		SortedSet<Class> managed = ReflectionHelper.setManagedEntities;
		File dir = new File("C:");
		File in = new File(dir, "ApplicationResources_de.properties");
		File out = new File(dir, "ApplicationTest.properties");
		try {
			// Only Item is managed, so the helper's keys are its name alone plus its active, class
			// and name properties.
			ReflectionHelper.setManagedEntities = new TreeSet<Class>(new ReflectComparator(Class.class, "getSimpleName"));
			ReflectionHelper.setManagedEntities.add(Item.class);
			dir.mkdir();
			// The same lines are written in order and then reversed. Both runs must give the
			// sorted list, as each key is looked up from the start of the file and the result is
			// sorted. The line c + "=Eintrag" comes last because '.' sorts before '='.
			for (List<String> file : Arrays.asList(labels, reversed)) {
				Files.write(in.toPath(), file);
				LableHelper.getInstance().getLable();
				assertEquals(labels, Files.readAllLines(out.toPath()));
			}
			// The file now lacks the name and bare-class lines, so the generated "c" and
			// "c.name=name" are kept. The bare class name sorts first as a prefix of the others.
			Files.write(in.toPath(), labels.subList(0, 2));
			LableHelper.getInstance().getLable();
			assertEquals(Arrays.asList(c, c + ".active=Aktiv", c + ".class=Klasse", c + ".name=name"), Files.readAllLines(out.toPath()));
		} finally {
			ReflectionHelper.setManagedEntities = managed;
			in.delete();
			out.delete();
			dir.delete();
		}
	}
}
