package com.solsarel.mail.log;

import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Print stream that forwards what is written to it to the debug level of a
 * commons logging Log instead of writing it to the file.
 * 
 */
public class MailLogPrintStream extends PrintStream {
	/**
	 * The super constructor still opens or creates the named file, so it must be writable even
	 * though the overridden methods below send their output to the log instead.
	 */
	public MailLogPrintStream(String fileName) throws FileNotFoundException {
		super(fileName);
	}

	// The log we write all the mail output to.
	private Log logger = LogFactory.getLog(getClass());

	@Override
	public void println(String x) {
		// Only these overrides are redirected; any other print or println variant not overridden
		// here still goes through PrintStream and may reach the file.
		logger.debug(x);
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		// Decodes with the platform default charset, so non-ASCII output may be garbled when it
		// differs from the writer's encoding.
		String text = new String(buf, off, len);
		logger.debug(text);
	}

	@Override
	public void write(int b) {
		// Logs the numeric byte value, not the character it encodes.
		logger.debug(b);
	}
	
}
