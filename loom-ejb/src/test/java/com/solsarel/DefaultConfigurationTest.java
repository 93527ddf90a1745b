/*
 * Checks the lookup rules of DefaultConfiguration on its shared static properties. A path lookup
 * is expected to join the key and its parts with hyphens and fall back to the longest key that
 * exists, and a missing key or file is expected to give null, the default or empty settings rather
 * than an error.
 */
package com.solsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The settings rules the jobs rest on: path keys fall back to shorter keys, missing files give empty settings.
 */
public class DefaultConfigurationTest {

	@Test
	public void pathKeysFallBackToTheLongestKeyFound() {
		// Starts from the file's values, so a key set by an earlier test cannot change the
		// fallbacks checked here.
		DefaultConfiguration.reloadProperties();
		DefaultConfiguration.properties.setProperty("taskmail-subject-de-Order", "Bestellung");
		// taskmail-subject-de-Order-Approve is not set, so the lookup is expected to drop the last
		// part and find taskmail-subject-de-Order.
		assertEquals("Bestellung", DefaultConfiguration.getPropertyValueByPath("taskmail-subject", "de", "Order", "Approve"));
		assertEquals(DefaultConfiguration.getPropertyValue("taskmail-subject-de"), DefaultConfiguration.getPropertyValueByPath("taskmail-subject", "de", "Other"));
		// Both the unknown language and the null part are expected to end at the bare key.
		assertSame(DefaultConfiguration.getPropertyValue("taskmail-subject"), DefaultConfiguration.getPropertyValueByPath("taskmail-subject", "xx", null));
		assertNull(DefaultConfiguration.getPropertyValueByPath("no-such-key", "de"));
		assertEquals("-1", DefaultConfiguration.getPropertyValue("no-such-key", "-1"));
		assertNotNull(DefaultConfiguration.getProperties("no-such-file.properties"));
		// Reloads again so that the key set above does not stay in the static properties for later
		// tests.
		DefaultConfiguration.reloadProperties();
	}
}
