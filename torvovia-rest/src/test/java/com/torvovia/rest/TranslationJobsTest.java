/*
 * Checks that a custom translation saved for a locale is returned unchanged for that locale.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class TranslationJobsTest extends JobsTestBase {

	@Test
	public void savedCustomTranslationIsServedForItsLocale() throws Exception {
		String locale = unique("xx");
		// A 404 before saving shows the locale starts without a custom translation. Afterwards the
		// same JSON string must come back as the entity with status 200.
		assertEquals(404, call(TranslateController.class).getCustomTranslation(locale).getStatus());

		call(TranslateController.class).saveCustomTranslation(locale, "{\"hello\":\"hallo\"}");

		Response answer = call(TranslateController.class).getCustomTranslation(locale);
		assertEquals(200, answer.getStatus());
		assertEquals("{\"hello\":\"hallo\"}", answer.getEntity());
	}
}
