/*
 * Converts plain Java values into SaJNIValue objects, or into normalized Java objects, according
 * to the field type carried by an SaFieldDescription. setSydadorValue goes through the array
 * overload of getJNIValue, which finds the first description whose name matches case-insensitively
 * and hands off to the single-description overload, where each field type is checked against the
 * value's runtime class. Date, datetime and time strings are parsed by the shared getDateValue
 * helper with one fixed pattern per type. getSydadorValue repeats the same type checks and
 * patterns but returns Integer, Double, Boolean, Date or String values instead of JNI values. The
 * class keeps no state between calls.
 */
package com.sydador.util;

import com.sydador.constants.SaConstants;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaValue;
import com.sydador.jni.SaJNIValue;
import com.sydador.rmi.SaPropertyValueImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Conversions between plain Java values and Sydador field values.
 */
public final class SydadorDataType {

  /**
   * Utility class, not to be instantiated.
   */
  private SydadorDataType() {}

  /**
   * This Method will convert the input field Object value into SaJniValue
   * object and add it to the given property value.
   * 
   * @param fieldName
   * @param fieldvalue
   * @param saPropertyValue
   * @param saJNIFieldDescriptions
   * @throws SaSystemException
   */
  public static void setSydadorValue(String fieldName, Object fieldvalue,
      SaPropertyValue saPropertyValue,
      SaFieldDescription[] saJNIFieldDescriptions) throws SaSystemException {
    // A null fieldvalue yields a null jniValue, which is still handed to addValue. The cast
    // requires an SaPropertyValueImpl; any other implementation fails with ClassCastException, but
    // only after the conversion has succeeded.
    SaJNIValue jniValue = getJNIValue(fieldName, fieldvalue,
        saJNIFieldDescriptions);
    ((SaPropertyValueImpl) saPropertyValue).addValue(jniValue);
  }

  /**
   * This Method will return JNI value objects for the respective input values.
   * 
   * @param fieldName
   * @param fieldvalues
   * @param saJNIFieldDescriptions
   * @return SaValue[]
   * @throws SaSystemException
   */
  public static SaValue[] getJNIValue(String fieldName,
      List<Object> fieldvalues, SaFieldDescription[] saJNIFieldDescriptions)
      throws SaSystemException {
    // There is one slot per input value, filled only under a description whose name matches. If no
    // description matches, the array comes back full of nulls instead of throwing as the
    // single-value overload does. Null input values also leave null slots.
    SaValue[] jniValues = new SaValue[fieldvalues.size()];
    int count = 0;
    for (SaFieldDescription saJNIFieldDescription : saJNIFieldDescriptions) {
      String name = saJNIFieldDescription.getName();
      if (name.equalsIgnoreCase(fieldName)) {
        for (Object fieldvalue : fieldvalues) {
          jniValues[count] = getJNIValue(fieldName, fieldvalue,
              saJNIFieldDescription);
          count++;
        }
      }
    }
    return jniValues;
  }

  /**
   * This Method will return JNI value object for the respective input value.
   * 
   * @param fieldName
   * @param fieldvalue
   * @param saJNIFieldDescriptions
   * @return SaJNIValue
   * @throws SaSystemException if no field with the given name exists
   */
  public static SaJNIValue getJNIValue(String fieldName, Object fieldvalue,
      SaFieldDescription[] saJNIFieldDescriptions) throws SaSystemException {
    SaJNIValue jniValue = null;
    for (SaFieldDescription saJNIFieldDescription : saJNIFieldDescriptions) {
      String name = saJNIFieldDescription.getName();
      // Only the first description whose name matches case-insensitively is used, so a description
      // named 'Amount' serves fieldName 'AMOUNT' and any later duplicates are ignored.
      if (name.equalsIgnoreCase(fieldName)) {
        jniValue = getJNIValue(fieldName, fieldvalue, saJNIFieldDescription);
        return jniValue;
      }

    }
    // This is reached only when no description matches, so a missing name is an error here, unlike
    // in the list overload.
    throw new SaSystemException(
            "Field with name "
                    + fieldName
                    + " not found.");
  }

  /**
   * This Method will return JNI value object for the respective input value.
   * Returns null if the input value is null.
   * 
   * @param fieldName
   * @param fieldvalue
   * @param saJNIFieldDescription
   * @return SaJNIValue
   * @throws SaSystemException
   */
  public static SaJNIValue getJNIValue(String fieldName, Object fieldvalue,
      SaFieldDescription saJNIFieldDescription) throws SaSystemException {
    int saFieldType = saJNIFieldDescription.getFieldType();
    SaJNIValue jniValue = null;
    // The null check runs before the type switch, so a null value returns null even for a field
    // type that the default branch would reject.
    if (fieldvalue == null) {
      return null;
    }
    switch (saFieldType) {
    case SaConstants.FT_STRING:
    case SaConstants.FT_UNI_TEXT:
      // Only real Strings are accepted; for example, an Integer 5 given for a string field is
      // rejected, not converted.
      if (fieldvalue instanceof String) {
        jniValue = new SaJNIValue(fieldvalue.toString(), saFieldType);
      } else {
        throw new SaSystemException(
                " Invalid DDCField Value for the Field ' " + fieldName + "'");
      }
      break;

    case SaConstants.FT_INTEGER:
    case SaConstants.FT_COUNTER:
      // Strings go through Integer.parseInt, so '42' becomes 42, while '4.2' or ' 42' throws
      // NumberFormatException, which is unchecked and escapes without being wrapped in
      // SaSystemException. Long and Short values fall to the error branch.
      if (fieldvalue instanceof String) {
        jniValue = new SaJNIValue(Integer.parseInt(fieldvalue.toString()),
            saFieldType);
      } else if (fieldvalue instanceof Integer) {
        jniValue = new SaJNIValue(((Integer) fieldvalue).intValue());
      } else {
        throw new SaSystemException(
                " Invalid DDCField Value for the Field ' " + fieldName + "'");
      }
      break;

    case SaConstants.FT_DOUBLE:
      if (fieldvalue instanceof String) {
        jniValue = new SaJNIValue(Double.parseDouble(fieldvalue.toString()));
      } else if (fieldvalue instanceof Double) {
        jniValue = new SaJNIValue(((Double) fieldvalue).doubleValue());
      } else {
        throw new SaSystemException(
                " Invalid DDCField Value for the Field ' " + fieldName + "'");
      }
      break;

    // Currency is converted exactly like a double, so '12.50' becomes 12.5. An Integer or Float
    // value is not widened and is rejected.
    case SaConstants.FT_CURRENCY:
      if (fieldvalue instanceof String) {
        jniValue = new SaJNIValue(Double.parseDouble(fieldvalue.toString()));
      } else if (fieldvalue instanceof Double) {
        jniValue = new SaJNIValue(((Double) fieldvalue).doubleValue());
      } else {
        throw new SaSystemException(
                " Invalid DDCField Value for the Field ' " + fieldName + "'");
      }
      break;

    case SaConstants.FT_BOOLEAN:
      if (fieldvalue instanceof Boolean) {
        jniValue = new SaJNIValue(((Boolean) fieldvalue).booleanValue());
      } else if (fieldvalue instanceof String) {
        // Boolean.parseBoolean never fails: only 'true', in any letter case, gives true, so 'yes'
        // or '1' becomes false.
        jniValue = new SaJNIValue(Boolean.parseBoolean(fieldvalue.toString()));
      } else {
        throw new SaSystemException(
                " Invalid DDCField Value for the Field ' " + fieldName + "'");
      }
      break;

    case SaConstants.FT_DATE:
      // The jniValue passed here is always null and is replaced by the helper's result. A Date
      // object is passed through whatever the pattern.
      jniValue = getDateValue(fieldName, fieldvalue, saFieldType, jniValue,
          "yyyy-MM-dd");
      break;
    case SaConstants.FT_DATETIME:
      jniValue = getDateValue(fieldName, fieldvalue, saFieldType, jniValue,
          "yyyy-MM-dd HH:mm:ss");
      break;
    case SaConstants.FT_TIME:
      jniValue = getDateValue(fieldName, fieldvalue, saFieldType, jniValue,
          "HH:mm:ss");
      break;
    case SaConstants.FT_HIJRIDATE:
      try {
        if (fieldvalue instanceof String) {
          // This pattern uses two-digit day, month and year with no separators, so '010203' parses
          // as 1 February of year 03. SimpleDateFormat places a two-digit year within the century
          // around the current date.
          SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
          jniValue = new SaJNIValue(dateFormat.parse(fieldvalue.toString()),
              saFieldType);
        } else if (fieldvalue instanceof Date) {
          jniValue = new SaJNIValue((Date) fieldvalue, saFieldType);
        } else {
          throw new SaSystemException(
                  " Invalid DDCField Value for the Field ' " + fieldName
                      + "'");
        }
      } catch (ParseException e) {
        throw new SaSystemException(
                " Invalid DateFormat " + fieldName + " " + fieldvalue);
      }
      break;
    // Any field type not listed is rejected, but only for non-null values.
    default:
      throw new SaSystemException(
              " Invalid DDCField " + fieldName);
    }
    return jniValue;
  }

  /**
   * Converts a String (parsed with the given date format) or a Date into a
   * JNI value of the given field type.
   * 
   * @param fieldName
   * @param fieldvalue
   * @param saFieldType
   * @param jniValue
   * @param dateFormatType
   * @return SaJNIValue
   * @throws SaSystemException
   */
  private static SaJNIValue getDateValue(String fieldName, Object fieldvalue,
      int saFieldType, SaJNIValue jniValue, String dateFormatType)
      throws SaSystemException {
    try {
      if (fieldvalue instanceof String) {
        // A new SimpleDateFormat is built on each call. It is lenient by default, so an
        // out-of-range string such as '2021-13-01' rolls over to January 2022 instead of failing.
        // parse reads only a leading match, so trailing text after a valid date is ignored.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatType);
        jniValue = new SaJNIValue(dateFormat.parse(fieldvalue.toString()),
            saFieldType);
      } else if (fieldvalue instanceof Date) {
        jniValue = new SaJNIValue((Date) fieldvalue, saFieldType);
      } else {
        throw new SaSystemException(
                " Invalid DDCField Value for the Field ' " + fieldName + "'");
      }
    } catch (ParseException e) {
      throw new SaSystemException(
              " Invalid DateFormat " + fieldName + " " + fieldvalue);
    }
    return jniValue;
  }

  /**
   * This Method will returns the value of the field specified by the input name
   * and corresponding field value object in the respective input
   * SaJNIFieldDescriptions Object. Returns null if the field description does
   * not have the given name.
   * 
   * @param fieldName
   * @param fieldvalue
   * @param saJNIFieldDescription
   * @return Object value
   * @throws SaSystemException
   * 
   */
  public static Object getSydadorValue(String fieldName, Object fieldvalue,
      SaFieldDescription saJNIFieldDescription) throws SaSystemException {

    // A null fieldvalue throws for every listed type, so a null return only means that the
    // description's name did not match.
    Object result = null;
    String name = saJNIFieldDescription.getName();
    // Lowercasing before a case-insensitive comparison changes nothing. A null fieldName fails
    // here with NullPointerException.
    if (name.equalsIgnoreCase(fieldName.toLowerCase())) {
      int saFieldType = saJNIFieldDescription.getFieldType();
      // Unlike getJNIValue, there is no early null check, so a null value falls to the error
      // branch of whichever type applies.
      switch (saFieldType) {
      case SaConstants.FT_STRING:
      case SaConstants.FT_UNI_TEXT:
        if (fieldvalue instanceof String) {
          result = fieldvalue;
        } else {
          throw new SaSystemException(
                  " Invalid value for the field ' " + fieldName + "'");

        }
        break;
      case SaConstants.FT_INTEGER:
      case SaConstants.FT_COUNTER:
        if (fieldvalue instanceof String) {
          // A malformed numeric string throws an unwrapped NumberFormatException here, as it does
          // in getJNIValue.
          result = Integer.parseInt(fieldvalue.toString());
        } else if (fieldvalue instanceof Integer) {
          result = fieldvalue;
        } else if (fieldvalue instanceof Short) {
          // Shorts are widened by a round trip through their decimal text: Short 7 becomes '7' and
          // then Integer 7. getJNIValue does not accept Short for these types.
          result = Integer.parseInt(((Short) fieldvalue).toString());
        } else {
          throw new SaSystemException(
                  " Invalid value for the field ' " + fieldName + "'");
        }
        break;
      case SaConstants.FT_DOUBLE:
        if (fieldvalue instanceof String) {
          result = Double.parseDouble(fieldvalue.toString());
        } else if (fieldvalue instanceof Double) {
          result = fieldvalue;
        } else {
          throw new SaSystemException(
                  " Invalid value for the field ' " + fieldName + "'");

        }
        break;
      case SaConstants.FT_CURRENCY:
        if (fieldvalue instanceof String) {
          result = Double.parseDouble(fieldvalue.toString());
        } else if (fieldvalue instanceof Double) {
          result = fieldvalue;
        } else {
          throw new SaSystemException(
                  " Invalid value for the field ' " + fieldName + "'");

        }
        break;
      case SaConstants.FT_BOOLEAN:
        if (fieldvalue instanceof Boolean) {
          result = fieldvalue;
        } else if (fieldvalue instanceof String) {
          // Any string other than 'true', ignoring case, becomes false rather than an error.
          result = Boolean.parseBoolean(fieldvalue.toString());
        } else {
          throw new SaSystemException(
                  " Invalid value for the field ' " + fieldName + "'");
        }
        break;
      case SaConstants.FT_DATE:
        try {
          if (fieldvalue instanceof String) {
            // Each date-like type uses the same pattern as its JNI counterpart. If one pattern
            // changes, the other has to change too, or a string accepted by one method is rejected
            // by the other.
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
            // Parsing uses the same patterns as getJNIValue for types 4, 5, 10 and 13, so a String
            // that converts there converts here too. Date inputs are returned unchanged.
            result=dateFormat.parse(fieldvalue.toString());           
          } else if (fieldvalue instanceof Date) {
            result = fieldvalue;
          } else {
            throw new SaSystemException(
                    " Invalid value for the field ' " + fieldName + "'");
          }
        } catch (ParseException e) {
          throw new SaSystemException(
                  " Invalid value for the field " + fieldName + " "
                      + fieldvalue);
        }
        break;
      case SaConstants.FT_TIME:
        try {
          if (fieldvalue instanceof String) {
            SimpleDateFormat dateFormat=new SimpleDateFormat("HH:mm:ss");
            // A time-only string yields a Date on 1 January 1970 in the default time zone,
            // carrying just the parsed hours, minutes and seconds.
            result=dateFormat.parse(fieldvalue.toString());           
          } else if (fieldvalue instanceof Date) {
            result = fieldvalue;
          } else {
            throw new SaSystemException(
                    " Invalid value for the field ' " + fieldName + "'");
          }
        } catch (ParseException e) {
          throw new SaSystemException(
                  " Invalid value for the field " + fieldName + " "
                      + fieldvalue);
        }
        break;
      case SaConstants.FT_DATETIME:
        try {
          if (fieldvalue instanceof String) {
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result=dateFormat.parse(fieldvalue.toString());
          } else if (fieldvalue instanceof Date) {
            result = fieldvalue;
          } else {
            throw new SaSystemException(
                    " Invalid value for the field ' " + fieldName + "'");
          }
        } catch (ParseException e) {
          throw new SaSystemException(
                  " Invalid value for the field " + fieldName + " "
                      + fieldvalue);
        }
        break;
      case SaConstants.FT_HIJRIDATE:
        try {
          if (fieldvalue instanceof String) {
            SimpleDateFormat dateFormat=new SimpleDateFormat("ddMMyy");
            // With no separators, a six-character string is split by position, so '311299' becomes
            // 31 December of year 99 within the century around the current date.
            result=dateFormat.parse(fieldvalue.toString());
          } else if (fieldvalue instanceof Date) {
            result = fieldvalue;
          } else {
            throw new SaSystemException(
                    " Invalid value for the field ' " + fieldName + "'");
          }
        } catch (ParseException e) {
          throw new SaSystemException(
                  " Invalid value for the field " + fieldName + " "
                      + fieldvalue);
        }
        break;
      default:
        // An unknown field type throws only when the name matched; a mismatched name returns null
        // before the type is ever examined.
        throw new SaSystemException(
                " Invalid value for the field " + fieldName);
      }
    }
    return result;
  }
}
