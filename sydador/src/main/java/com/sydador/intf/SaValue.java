package com.sydador.intf;

import java.io.InputStream;
import java.util.Calendar;

/**
 * A interface which represents one single Sydador value.
 */
public interface SaValue {
    
    /**
     * Method to get the value as boolean.
     * 
     * @return The boolean value of the current value object.
     */
    boolean getBoolValue();

    /**
     * Method to get the value as double.
     * 
     * @return The double value of the current value object.
     */
    double getFloatValue();

    /**
     * Method to get the value as integer.
     * 
     * @return The integer value of the current value object.
     */    
    int getIntValue();

    /**
     * Method to get the value as string.
     * 
     * @return The string value of the current value object.
     */    
    String getStringValue();

    /**
     * Method to get the type of the value.
     * 
     * @return The type of the current value object as integer.
     */
    int getValueType();
    
    /**
     * Method to get the value as short array.
     * 
     * @return The date value of the current value object.
     */    
    short[] getDateValue();

    /**
     * Returns the value as a Calendar, alongside the short-array form returned by getDateValue.
     */
    Calendar getCalendarValue();
    
    /**
     * Method to get the value as byte array.
     * 
     * @return The binary value of the current value object.
     */    
    byte[] getBinaryValue();

    /**
     * Method to get the value as {@link InputStream}.
     * 
     * @return The stream value of the current value object.
     */    
    InputStream getStreamValue();

    /**
     * Method to convert a value into string format (similar to toString() method)
     * 
     * @return
     */
    String asString();

    /**
     * Sets the value type of the current value object.
     * @param valueType New value type.
     */
    void setValueType(int valueType);

    /**
     * Checks if the contents of this SaValue object is the same as the contents
     * of another one.
     * 
     * @param otherSaValue
     */
    boolean equalsContent(SaValue otherSaValue);
    
    /**
     * Declared here so that implementations document their string form; every object already
     * inherits toString from Object.
     */
    String toString();
    
}
