package com.solsarel.util;

import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;

import org.junit.Test;

/**
 * The main PropertyGenerator lists every mapped entity class with its properties, and ends.
 */
public class PropertyGeneratorTest extends CoreTestBase {

	@Test
	public void everyEntityIsListedWithItsSuperclassAndProperties() throws Exception {
		// The class's main is run with the test database URL as its only argument, and its
		// captured output is searched for a known entity line.
		String out = runMain(PropertyGenerator.class, System.getProperty("hibernate.connection.url"));

		assertTrue(out.contains("com.solsarel.base.entities.Tag from BasicEntityImpl"));
		assertTrue(out.contains("Tag.language"));
	}
}
