/*
 * Stand-in for com.aspose.words.License (Aspose.Words for Java, commercial, not served by any
 * registry). No licence is made or checked here: setLicense unlocks nothing, and the
 * stand-in works as the library does when no purchased licence is set.
 */
package com.aspose.words;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class License {

	private static Log logger = LogFactory.getLog(License.class);

	/**
	 * A null stream (no licence file on the class path) leaves everything as it is. A given
	 * stream is closed unread: this stand-in accepts no licence.
	 */
	public void setLicense(InputStream stream) {
		if (stream != null) {
			IOUtils.closeQuietly(stream);
			logger.info("Aspose.Words stand-in: licence file ignored, nothing unlocked");
		}
	}
}
