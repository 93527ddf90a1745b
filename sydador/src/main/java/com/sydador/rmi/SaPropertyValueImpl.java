/*
 * Collects the values of one field of one DDC and hands them out as arrays or strings. Values come
 * in through the three-argument constructor or through addValue, which skips nulls. The getters
 * read the list in insertion order, and the first value decides both the single string value and
 * the field type.
 */
package com.sydador.rmi;

import com.sydador.constants.SaConstants;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaValue;
import com.sydador.jni.SaJNIValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Standard implementation for {@link SaPropertyValue}: the values of one field of a DDC.
 */
public class SaPropertyValueImpl implements Serializable, SaPropertyValue {

	private static final long serialVersionUID = -2212573093446284532L;

	private final String tablename;
	/**
	 * Not final, so setName can rename the field after construction, unlike the table name.
	 */
	private String name;
	private final List<SaValue> values = new ArrayList<SaValue>();

	public SaPropertyValueImpl(String ddcName, String fieldName) {
		this.tablename = ddcName;
		this.name = fieldName;
	}

	public SaPropertyValueImpl(String ddcName, String fieldName, SaJNIValue[] fieldValues) {
		this(ddcName, fieldName);
		// Unlike addValue, this adds null elements of the array as they are, and a null array
		// throws NullPointerException in Arrays.asList.
		values.addAll(Arrays.asList(fieldValues));
	}

	/**
	 * Adds one value; a null value (an unset field) is not added.
	 */
	public void addValue(SaJNIValue value) {
		if (value != null) {
			values.add(value);
		}
	}

	public void setName(String fieldName) {
		this.name = fieldName;
	}

	public String getTablename() {
		return tablename;
	}

	public String getName() {
		return name;
	}

	public SaValue[] getValues() {
		return values.toArray(new SaValue[values.size()]);
	}

	public String[] getStringValues() {
		String[] result = new String[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i).asString();
		}
		return result;
	}

	/**
	 * @return the first value as string, "" if there is none
	 */
	public String getStringValue() {
		return values.isEmpty() ? "" : values.get(0).asString();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public SaConstants.SaFieldType getFieldType() {
		// With no values there is no type to read, so FT_WRONG_TYPE stands for the empty case.
		if (values.isEmpty()) {
			return SaConstants.SaFieldType.FT_WRONG_TYPE;
		}
		return SaConstants.SaFieldType.getFromInt(values.get(0).getValueType());
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Joins the string form of each value with ", "; for example, values a and b give "a, b",
		// and no values give "".
		for (String value : getStringValues()) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(value);
		}
		return result.toString();
	}
}
