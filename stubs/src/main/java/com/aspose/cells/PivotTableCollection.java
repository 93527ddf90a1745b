/*
 * Stand-in for com.aspose.cells.PivotTableCollection (Aspose.Cells for Java, not served by
 * any registry): the pivot tables POI finds on a sheet.
 */
package com.aspose.cells;

public class PivotTableCollection {

	private final int count;

	PivotTableCollection(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
