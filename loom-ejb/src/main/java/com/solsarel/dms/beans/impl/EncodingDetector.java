/*
 * Guesses a stream's character set with UniversalDetector and returns its name, falling back to
 * UTF-8.
 */
package com.solsarel.dms.beans.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.universalchardet.UniversalDetector;

public class EncodingDetector {
	private static Log logger = LogFactory.getLog(new EncodingDetector().getClass());
	/**
	 * Detects the charset of the stream and closes it; falls back to UTF-8.
	 */
	public static String detect(InputStream is) {
		UniversalDetector detector = new UniversalDetector(null);

		byte[] buf = new byte[4096];
		try {
			int nread;
			// Reading stops at end of stream or as soon as the detector reports it is done, so
			// large inputs are seldom read in full.
			while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
			detector.dataEnd();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
        String encoding = detector.getDetectedCharset();
        detector.reset();
        if(encoding == null){
        	logger.warn("No encoding detected. Fallback to default UTF-8");
        	encoding = "UTF-8";
        }
        return encoding;
	}
}
