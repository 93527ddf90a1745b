package com.sydador.rmi;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Content of a document element together with the file name it is stored under.
 */
public class SaContentStream extends FilterInputStream {

	private final String fileName;

	/**
	 * Reads, skips and close go to the wrapped stream; the name is only carried along.
	 */
	public SaContentStream(InputStream in, String name) {
		super(in);
		this.fileName = name;
	}

	public String getFileName() {
		return fileName;
	}
}
