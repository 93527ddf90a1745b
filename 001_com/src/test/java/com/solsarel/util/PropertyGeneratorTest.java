package com.solsarel.util;

import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Job 17: the main PropertyGenerator lists every mapped entity class with its properties.
 */
public class PropertyGeneratorTest extends CoreTestBase {

	@Test
	public void everyEntityIsListedWithItsSuperclassAndProperties() throws Exception {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		Logger.getLogger(PropertyGenerator.class).addAppender(appender);
		try {
			PropertyGenerator.main(new String[0]);
			InjectionHelper.endTransaction();
		} finally {
			Logger.getLogger(PropertyGenerator.class).removeAppender(appender);
		}
		assertTrue(out.toString().contains("com.solsarel.base.entities.Tag from BasicEntityImpl"));
		assertTrue(out.toString().contains("Tag.language"));
	}
}
