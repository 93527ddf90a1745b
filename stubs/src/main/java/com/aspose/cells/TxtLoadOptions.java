/*
 * Stand-in for com.aspose.cells.TxtLoadOptions (Aspose.Cells for Java, not served by any
 * registry): how a text file is split into cells.
 */
package com.aspose.cells;

public class TxtLoadOptions {

	private char separator = ',';

	/** @param loadFormat LoadFormat.CSV, the one text format read */
	public TxtLoadOptions(int loadFormat) {
	}

	/**
	 * The load format is ignored; only this separator splits fields.
	 */
	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public char getSeparator() {
		return separator;
	}
}
