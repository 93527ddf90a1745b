/*
 * Stand-in for com.aspose.cells.TxtLoadOptions (Aspose.Cells for Java, not served by any
 * registry): how a text file is split into cells.
 */
package com.aspose.cells;

public class TxtLoadOptions {

	private final int loadFormat;
	private char separator = ',';

	public TxtLoadOptions(int loadFormat) {
		this.loadFormat = loadFormat;
	}

	public int getLoadFormat() {
		return loadFormat;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public char getSeparator() {
		return separator;
	}
}
