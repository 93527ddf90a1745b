/*
 * Holds two arrays of shape id strings, one for open shapes and one for done shapes. Both are
 * compared and hashed by their content rather than by array identity.
 */
package com.torvovia.rest.dto;

import java.util.Arrays;

public class HighlightInfoDTO {

	private String[] openShapeIds;

	private String[] doneShapeIds;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		HighlightInfoDTO that = (HighlightInfoDTO) o;
		// Arrays.equals compares element by element: two null arrays are equal, but a null array
		// and an empty one are not.
		return Arrays.equals(openShapeIds, that.openShapeIds) && Arrays.equals(doneShapeIds, that.doneShapeIds);
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(openShapeIds);
		// Arrays.hashCode(null) is 0, so an instance with both arrays null hashes to 31*0+0 = 0.
		result = 31 * result + Arrays.hashCode(doneShapeIds);
		return result;
	}

	@Override
	public String toString() {
		return "HighlightInfoVO{" +
				"openShapeIds=" + Arrays.toString(openShapeIds) +
				", doneShapeIds=" + Arrays.toString(doneShapeIds) +
				'}';
	}

	public String[] getOpenShapeIds() {
		// Returns the stored array itself, so writing into it changes this object's equality and
		// hash.
		return openShapeIds;
	}

	public void setOpenShapeIds(String[] openShapeIds) {
		this.openShapeIds = openShapeIds;
	}

	public String[] getDoneShapeIds() {
		return doneShapeIds;
	}

	public void setDoneShapeIds(String[] doneShapeIds) {
		this.doneShapeIds = doneShapeIds;
	}
}
