package com.solsarel.util;

import java.beans.PropertyDescriptor;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 
 * <p>Provides Merhods to handle Properties.<p>
 * 
 */
public class LoomPropertyUtils {

	/**
	 * <p>provides a PropertyDescriptor of an class by a given Property Name</p>
	 * 
	 * @param classGot
	 * @param strPropertyNameGot
	 * @return
	 */
	public static final PropertyDescriptor getPropertyDescriptor(Class classGot, String strPropertyNameGot) {
		// Returns null when no property of the class has that exact name; the match is
		// case-sensitive.
		PropertyDescriptor propertyDescriptor = null;
		for (PropertyDescriptor propertyDescriptorTemp : PropertyUtils.getPropertyDescriptors(classGot)) {
			if (propertyDescriptorTemp.getName().equals(strPropertyNameGot)) {
				propertyDescriptor = propertyDescriptorTemp;
				break;
			}
		}
		return propertyDescriptor;
	}

}
