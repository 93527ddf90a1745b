package com.sydador.intf;

import com.sydador.constants.SaConstants;

/**
 * A interface which represents one property value.
 */
public interface SaPropertyValue {    
    /**
     * Method to retrieve the unique table and field name of the current property.
     * @return Returns the table and field name of the current property.
     */
    String getTablename();

    /**
     * Method to retrieve the the field name of the current property.
     * @return Returns the field name of the current property.
     */    
    String getName();

    /**
     * Method to retrieve all values of the current property. If the property is
     * unique then an array with only one element is returned, otherwise an
     * array with the different values of the property is returned. All elements
     * in the array are of the same type.
     * 
     * @return Returns all values of the current property.
     */
    SaValue[] getValues();

    /**
     * Method to retrieve all values of the current property. If the property is
     * unique then an array with only one element is returned, otherwise an
     * array with the different values of the property is returned. 
     * All values are returned as String.
     * 
     * @return
     */
    String[] getStringValues();
    
    /**
     * Method to retrieve the value of the current property as String.
     * 
     * @return
     */
    String getStringValue();    
    	    
    /**
     * Method to check if the property value is empty, e.g. the ("new SaValue[0]").
     * @return True if the property value is empty, false otherwise.
     */        
    boolean isEmpty();
        
    /**
     * Returns the property's field type as the SaConstants.SaFieldType enum rather than as a raw
     * int code.
     */
    SaConstants.SaFieldType getFieldType();     
    
    /**
     * Method to get all values of the current property as String.
     * 
     * @return All values of the current property.
     */
    String toString();
    
}
