/*
 * Converts field values between loose Java inputs and the typed forms that field descriptions
 * require. Inbound, the getJNIValue overloads find the description whose name matches the field
 * name, ignoring case. They then switch on its field type to wrap the value in an SaJNIValue, and
 * setSydadorValue passes that result to addValue on a property value. Outbound, getSydadorValue
 * checks one description's name and switches on its type to return a plain Integer, Double, Date,
 * Boolean or String. Each branch accepts a few input classes and parses strings with fixed
 * patterns, and other inputs raise SaSystemException.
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
 * Stateless: every method is static, and any date formatter is created inside the call that uses
 * it.
 */
public final class SaConvertDataType {

    private SaConvertDataType() {
    }

    /**
     * Accepts only a String or an Integer, so Long and Short are rejected. A string such as "42"
     * goes through Integer.parseInt, so a non-numeric or out-of-range string escapes as an
     * unchecked NumberFormatException rather than SaSystemException.
     */
    private static SaJNIValue fromInteger(Object fieldvalue, String fieldName) throws SaSystemException {
        if (fieldvalue instanceof String) {
            return new SaJNIValue(Integer.parseInt(fieldvalue.toString()), SaConstants.FT_INTEGER);
        }
        if (fieldvalue instanceof Integer) {
            return new SaJNIValue(((Integer) fieldvalue).intValue());
        }
        throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
    }

    /**
     * Same shape as fromInteger for doubles: a String is parsed with Double.parseDouble, a Double
     * is unboxed, and an Integer or any other Number is rejected.
     */
    private static SaJNIValue fromDouble(Object fieldvalue, String fieldName) throws SaSystemException {
        if (fieldvalue instanceof String) {
            return new SaJNIValue(Double.parseDouble(fieldvalue.toString()));
        }
        if (fieldvalue instanceof Double) {
            return new SaJNIValue(((Double) fieldvalue).doubleValue());
        }
        throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
    }

    /**
     * A ParseException becomes an SaSystemException carrying the field name and the raw value. The
     * SaSystemException thrown for a non-Date object is not a ParseException, so it passes through
     * the catch unchanged.
     */
    private static SaJNIValue fromDate(Object fieldvalue, String fieldName) throws SaSystemException {
        try {
            if (fieldvalue instanceof String) {
                // A new SimpleDateFormat per call is needed because that class keeps mutable parse
                // state and cannot be shared between threads. It parses leniently in the default
                // time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                return new SaJNIValue(dateFormat.parse(fieldvalue.toString()), SaConstants.FT_DATE);
            }
            if (!(fieldvalue instanceof Date)) {
                throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
            }
            return new SaJNIValue((Date) fieldvalue, SaConstants.FT_DATE);
        } catch (ParseException e) {
            throw new SaSystemException(new StringBuilder(" Invalid DateFormat ").append(fieldName).append(" ").append(fieldvalue).toString());
        }
    }

    /**
     * Same flow as fromDate with the HH:mm:ss pattern. A parsed string gets the epoch day as its
     * date part because the pattern has no date fields, while a Date input keeps its own date
     * part.
     */
    private static SaJNIValue fromTime(Object fieldvalue, String fieldName) throws SaSystemException {
        try {
            if (fieldvalue instanceof String) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                return new SaJNIValue(dateFormat.parse(fieldvalue.toString()), SaConstants.FT_TIME);
            }
            if (!(fieldvalue instanceof Date)) {
                throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
            }
            return new SaJNIValue((Date) fieldvalue, SaConstants.FT_TIME);
        } catch (ParseException e) {
            throw new SaSystemException(new StringBuilder(" Invalid DateFormat ").append(fieldName).append(" ").append(fieldvalue).toString());
        }
    }

    /**
     * Same flow with yyyy-MM-dd HH:mm:ss, so a date-only string fails to parse and is reported as
     * an invalid date format.
     */
    private static SaJNIValue fromDateTime(Object fieldvalue, String fieldName) throws SaSystemException {
        try {
            if (fieldvalue instanceof String) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return new SaJNIValue(dateFormat.parse(fieldvalue.toString()), SaConstants.FT_DATETIME);
            }
            if (!(fieldvalue instanceof Date)) {
                throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
            }
            return new SaJNIValue((Date) fieldvalue, SaConstants.FT_DATETIME);
        } catch (ParseException e) {
            throw new SaSystemException(new StringBuilder(" Invalid DateFormat ").append(fieldName).append(" ").append(fieldvalue).toString());
        }
    }

    /**
     * The property value must be an SaPropertyValueImpl or the cast throws ClassCastException. A
     * null field value converts to null, and that null is still handed to addValue.
     */
    public static void setSydadorValue(String fieldName, Object fieldvalue, SaPropertyValue saPropertyValue, SaFieldDescription[] saJNIFieldDescriptions)
            throws SaSystemException {
        SaJNIValue jniValue = getJNIValue(fieldName, fieldvalue, saJNIFieldDescriptions);
        ((SaPropertyValueImpl) saPropertyValue).addValue(jniValue);
    }

    /**
     * Returns one entry per list element, in list order, with null wherever the element is null.
     * If no description matches, nothing is thrown and the array stays all null, unlike the
     * single-value overload. Expects at most one matching description: each match writes
     * fieldvalues.size() entries starting at count, so a second match runs past the array end.
     */
    public static SaValue[] getJNIValue(String fieldName, List<Object> fieldvalues, SaFieldDescription[] saJNIFieldDescriptions) throws SaSystemException {
        SaValue[] jniValues = new SaValue[fieldvalues.size()];
        int count = 0;
        for (SaFieldDescription saJNIFieldDescription : saJNIFieldDescriptions) {
            String name = saJNIFieldDescription.getName();
            if (name.equalsIgnoreCase(fieldName)) {
                for (Object fieldvalue : fieldvalues) {
                    jniValues[count] = getJNIValue(fieldName, fieldvalue, saJNIFieldDescription);
                    count++;
                }
            }
        }
        return jniValues;
    }

    /**
     * Uses the first description whose name equals fieldName ignoring case. An unknown name throws
     * SaSystemException, while a null value on a known field returns null.
     */
    public static SaJNIValue getJNIValue(String fieldName, Object fieldvalue, SaFieldDescription[] saJNIFieldDescriptions) throws SaSystemException {
        boolean found = false;
        SaJNIValue jniValue = null;
        for (SaFieldDescription saJNIFieldDescription : saJNIFieldDescriptions) {
            String name = saJNIFieldDescription.getName();
            if (name.equalsIgnoreCase(fieldName)) {
                // A separate flag is needed because jniValue can legitimately stay null after a
                // match when the input is null, so null cannot signal "not found".
                found = true;
                jniValue = getJNIValue(fieldName, fieldvalue, saJNIFieldDescription);
                break;
            }
        }
        if (!found) {
            throw new SaSystemException(new StringBuilder("Field with name ").append(fieldName).append(" not found.").toString());
        }
        return jniValue;
    }

    /**
     * The field type is read before the null check, so a null description throws
     * NullPointerException even for a null value. A null value then returns null for any type,
     * including types the switch would reject.
     */
    public static SaJNIValue getJNIValue(String fieldName, Object fieldvalue, SaFieldDescription saJNIFieldDescription) throws SaSystemException {
        int saFieldType = saJNIFieldDescription.getFieldType();
        SaJNIValue jniValue = null;
        if (fieldvalue == null) {
            return null;
        }
        switch (saFieldType) {
            case SaConstants.FT_INTEGER:  jniValue = fromInteger(fieldvalue, fieldName);
                break;
            // Counters accept the same inputs as integers, but the string path tags the wrapper
            // with the counter type code.
            case SaConstants.FT_COUNTER:  if ((fieldvalue instanceof String)) {
                    jniValue = new SaJNIValue(Integer.parseInt(fieldvalue.toString()), saFieldType);
                } else if ((fieldvalue instanceof Integer)) {
                    jniValue = new SaJNIValue(((Integer) fieldvalue).intValue());
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
                }     break;
            case SaConstants.FT_DOUBLE:  jniValue = fromDouble(fieldvalue, fieldName);
                break;
            case SaConstants.FT_DATE:  jniValue = fromDate(fieldvalue, fieldName);
                break;
            case SaConstants.FT_TIME:  jniValue = fromTime(fieldvalue, fieldName);
                break;
            case SaConstants.FT_DATETIME:  jniValue = fromDateTime(fieldvalue, fieldName);
                break;
            // Boolean.parseBoolean never fails: only "true" in any letter case gives true, so
            // "yes" or "1" silently become false.
            case SaConstants.FT_BOOLEAN:  if ((fieldvalue instanceof Boolean)) {
                    jniValue = new SaJNIValue(((Boolean) fieldvalue).booleanValue());
                } else if ((fieldvalue instanceof String)) {
                    jniValue = new SaJNIValue(Boolean.parseBoolean(fieldvalue.toString()));
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
                }     break;
            // Converted like FT_DOUBLE, from a String or a Double only. A Long is rejected here,
            // although getSydadorValue accepts a Long for currency.
            case SaConstants.FT_CURRENCY:  if ((fieldvalue instanceof String)) {
                    jniValue = new SaJNIValue(Double.parseDouble(fieldvalue.toString()));
                } else if ((fieldvalue instanceof Double)) {
                    jniValue = new SaJNIValue(((Double) fieldvalue).doubleValue());
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
                }     break;
            case SaConstants.FT_STRING:
            case SaConstants.FT_UNI_TEXT:
            case SaConstants.FT_JCR_NAME:
            case SaConstants.FT_JCR_PATH:
            case SaConstants.FT_JCR_REF:
            case SaConstants.FT_JCR_URI:
            case SaConstants.FT_JCR_WEAK_REF:
                // String-like types get no conversion: a non-String such as an Integer is rejected
                // rather than turned into text, and the wrapper keeps the specific field type.
                if ((fieldvalue instanceof String)) {
                    jniValue = new SaJNIValue(fieldvalue.toString(), saFieldType);
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid DDCField Value for the Field ' ").append(fieldName).append("'").toString());
                }     break;
            // Types not listed here, such as 13, are rejected even though getSydadorValue accepts
            // 13.
            default:
                throw new SaSystemException(new StringBuilder(" Invalid DDCField ").append(fieldName).toString());
        }
        return jniValue;
    }

    /**
     * Returns a boxed Integer. Short and Long go through their decimal text and Integer.parseInt,
     * so a Long outside the int range fails. For example, 3000000000L becomes "3000000000", which
     * exceeds 2147483647, so parseInt throws NumberFormatException rather than SaSystemException.
     */
    private static Object toInteger(Object fieldvalue, String fieldName) throws SaSystemException {
        if ((fieldvalue instanceof String)) {
            return Integer.parseInt(fieldvalue.toString());
        }
        if ((fieldvalue instanceof Integer)) {
            return fieldvalue;
        }
        if ((fieldvalue instanceof Short)) {
            return Integer.parseInt(((Short) fieldvalue).toString());
        }
        if ((fieldvalue instanceof Long)) {
            return Integer.parseInt(((Long) fieldvalue).toString());
        }
        throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
    }

    /**
     * Only String and Double are accepted; an Integer or a Long is rejected here, unlike the
     * currency branch of getSydadorValue.
     */
    private static Object toDouble(Object fieldvalue, String fieldName) throws SaSystemException {
        if ((fieldvalue instanceof String)) {
            return Double.parseDouble(fieldvalue.toString());
        }
        if ((fieldvalue instanceof Double)) {
            return fieldvalue;
        }
        throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
    }

    /**
     * Unlike fromDate, returns the bare Date, and a Date input is returned as the same object.
     */
    private static Object toDate(Object fieldvalue, String fieldName) throws SaSystemException {
        try {
            if ((fieldvalue instanceof String)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                return dateFormat.parse(fieldvalue.toString());
            }
            if (!(fieldvalue instanceof Date)) {
                throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
            }
            return fieldvalue;
        } catch (ParseException e) {
            throw new SaSystemException(new StringBuilder(" Invalid value for the field ").append(fieldName).append(" ").append(fieldvalue).toString());
        }
    }

    private static Object toTime(Object fieldvalue, String fieldName) throws SaSystemException {
        try {
            if ((fieldvalue instanceof String)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                return dateFormat.parse(fieldvalue.toString());
            }
            if (!(fieldvalue instanceof Date)) {
                throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
            }
            return fieldvalue;
        } catch (ParseException e) {
            throw new SaSystemException(new StringBuilder(" Invalid value for the field ").append(fieldName).append(" ").append(fieldvalue).toString());
        }
    }

    /**
     * getSydadorValue also routes FT_HIJRIDATE here, so those strings must match the same
     * yyyy-MM-dd HH:mm:ss pattern.
     */
    private static Object toDateTime(Object fieldvalue, String fieldName) throws SaSystemException {
        try {
            if ((fieldvalue instanceof String)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return dateFormat.parse(fieldvalue.toString());
            }
            if (!(fieldvalue instanceof Date)) {
                throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
            }
            return fieldvalue;
        } catch (ParseException e) {
            throw new SaSystemException(new StringBuilder(" Invalid value for the field ").append(fieldName).append(" ").append(fieldvalue).toString());
        }
    }

    /**
     * A name mismatch returns null instead of throwing, so a caller can try each description in
     * turn. A matching field never yields null: a null value fails every instanceof test and
     * raises SaSystemException.
     */
    public static Object getSydadorValue(String fieldName, Object fieldvalue, SaFieldDescription saJNIFieldDescription) throws SaSystemException {
        Object result = null;
        String name = saJNIFieldDescription.getName();
        if (!name.equalsIgnoreCase(fieldName.toLowerCase())) {
            return result;
        }
        int saFieldType = saJNIFieldDescription.getFieldType();
        switch (saFieldType) {
            case SaConstants.FT_INTEGER:  result = toInteger(fieldvalue, fieldName);
                break;
            // Counters accept String, Integer and Short but, unlike FT_INTEGER, not Long.
            case SaConstants.FT_COUNTER:  if ((fieldvalue instanceof String)) {
                    result = Integer.parseInt(fieldvalue.toString());
                } else if ((fieldvalue instanceof Integer)) {
                    result = fieldvalue;
                } else if ((fieldvalue instanceof Short)) {
                    result = Integer.parseInt(((Short) fieldvalue).toString());
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
                }     break;
            case SaConstants.FT_DOUBLE:  result = toDouble(fieldvalue, fieldName);
                break;
            case SaConstants.FT_DATE:  result = toDate(fieldvalue, fieldName);
                break;
            // FT_HIJRIDATE shares the date-time conversion; the inbound typed getJNIValue has no
            // case for it.
            case SaConstants.FT_HIJRIDATE:
            case SaConstants.FT_DATETIME:  result = toDateTime(fieldvalue, fieldName);
                break;
            case SaConstants.FT_TIME:  result = toTime(fieldvalue, fieldName);
                break;
            case SaConstants.FT_BOOLEAN:  if ((fieldvalue instanceof Boolean)) {
                    result = fieldvalue;
                } else if ((fieldvalue instanceof String)) {
                    result = Boolean.parseBoolean(fieldvalue.toString());
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
                }     break;
            // Currency also accepts a Long, converted through its decimal text by Double.valueOf.
            // A double holds 53 bits of mantissa, so 9007199254740993L comes back as
            // 9007199254740992.0.
            case SaConstants.FT_CURRENCY:  if ((fieldvalue instanceof String)) {
                    result = Double.parseDouble(fieldvalue.toString());
                } else if ((fieldvalue instanceof Double)) {
                    result = fieldvalue;
                } else if ((fieldvalue instanceof Long)) {
                    result = Double.valueOf(((Long) fieldvalue).toString());
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
                }     break;
            case SaConstants.FT_UNI_TEXT:
            case SaConstants.FT_JCR_NAME:
            case SaConstants.FT_JCR_PATH:
            case SaConstants.FT_JCR_REF:
            case SaConstants.FT_JCR_URI:
            case SaConstants.FT_JCR_WEAK_REF:
            case SaConstants.FT_STRING:
                if ((fieldvalue instanceof String)) {
                    result = fieldvalue;
                } else {
                    throw new SaSystemException(new StringBuilder(" Invalid value for the field ' ").append(fieldName).append("'").toString());
                }     break;
            // These listed type codes fall into the default branch, so they are rejected just like
            // any unknown type code.
            case SaConstants.FT_KEY:
            case SaConstants.FT_BINARY:
            case SaConstants.FT_DOCREPR:
            case SaConstants.FT_UNI_RET:
            default:
                throw new SaSystemException(new StringBuilder(" Invalid value for the field ").append(fieldName).toString());
        }
        return result;
    }
}
