package com.sydador.jni;

import com.sydador.constants.SaConstants;
import com.sydador.intf.SaValue;
import com.sydador.larix.util.ISO8601;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Properties like an integer or text value has.
 */

public class SaJNIValue implements Serializable, SaValue {
    private static final long serialVersionUID = -7862604502203446773L;

    /*
     * Indizies so set/get date/time values as in java.util.Date or java.sql.Date
     */
    private static final int DATE_YEAR = 0;
    private static final int DATE_MONTH = 1;
    private static final int DATE_DAY = 2;
    private static final int DATE_HOUR = 3;
    private static final int DATE_MINUTE = 4;
    private static final int DATE_SECOND = 5;
    private static final int DATE_MSEC = 6;
    private static final int DATE_LAST_ELEMENT = 7;

    /*
     * Dates valued in Sydador are hold in one Array:
     */
    private short[] datevalues = new short[DATE_LAST_ELEMENT];
    /*
     * Boolean value.
     */
    private boolean boolValue = false;
    /*
     * Integer value.
     */
    private int intValue = 0;
    /*
     * Floatingpoint value.
     */
    private double floatValue = 0;
    /*
     * String value.
     */
    private String stringValue = "";
    /*
     * Binary value
     */
    private byte[] binaryValue = null;
    /*
     * Stream value
     */
    private InputStream streamValue = null;

    /*
     * Type of the value.
     */
    private int valueType = 24;

    /**
     * Service routine to set the date/time value.
     *
     * @param value
     * The date/time value to set.
     */
    private void setDateValues(Date value) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        datevalues[DATE_YEAR] = (short)cal.get(Calendar.YEAR);
        // Calendar months run 0-11, while datevalues stores 1-12. getCalendarValue subtracts the 1
        // again, so both sides must change together.
        datevalues[DATE_MONTH] = (short)(cal.get(Calendar.MONTH) + 1); /*
                                                                                         * Java-Monate
                                                                                         * starten bei Null!!
                                                                                         */
        datevalues[DATE_DAY] = (short)cal.get(Calendar.DAY_OF_MONTH);
        datevalues[DATE_HOUR] = (short)cal.get(Calendar.HOUR_OF_DAY);
        datevalues[DATE_MINUTE] = (short)cal.get(Calendar.MINUTE);
        datevalues[DATE_SECOND] = (short)cal.get(Calendar.SECOND);
        datevalues[DATE_MSEC] = (short)cal.get(Calendar.MILLISECOND);
    }

    /**
     * Initialize empty SaValue with the default type.
     * <p>
     *
     */
    public SaJNIValue() {
        ;
    }

    /**
     * Initialize empty SaValue of a given type.
     *
     * @param typValue
     * Type of the value. (See SaFieldType in SaConstants)
     */
    public SaJNIValue(int typValue) {
        datevalues[DATE_YEAR] = 0;
        datevalues[DATE_MONTH] = 0;
        datevalues[DATE_DAY] = 0;
        datevalues[DATE_HOUR] = 0;
        datevalues[DATE_MINUTE] = 0;
        datevalues[DATE_SECOND] = 0;
        datevalues[DATE_MSEC] = 0;
        valueType = typValue;
    }

    /**
     * Initialize SaValue object of type FT_BOOLEAN and value.
     *
     * @param value
     * Boolean value to set.
     */
    public SaJNIValue(boolean value) {
        boolValue = value;
        valueType = 6;
    }

    /**
     * Initialize SaValue object of type FT_DOUBLE and value.
     *
     * @param value
     * Floatingpoint value to set.
     */
    public SaJNIValue(double value) {
        floatValue = value;
        valueType = 2;
    }

    /**
     * Initialize SaValue object of given type with double value.
     *
     * @param value
     * Floatingpoint value to set.
     * @param typValue
     * Type of the value.
     */
    public SaJNIValue(double value, int typValue) {
        floatValue = value;
        valueType = typValue;
    }

    /**
     * Initialize SaValue object of given type with integer value.
     *
     * @param value
     * Integer value to set.
     * @param typValue
     * Type of the value.
     */
    public SaJNIValue(int value, int typValue) {
        intValue = value;
        valueType = typValue;
    }

    /**
     * Initialize SaValue object of type FT_INTEGER  with value.
     *
     * @param value
     * Long value to set.
     */
    public SaJNIValue(long value) {
        // Only the low 32 bits are kept, so values outside the int range wrap (for example
        // 4294967297L becomes 1).
        intValue = Long.valueOf(value).intValue();
        valueType = 1;
    }

    /**
     * Initialize SaValue object of given type with string value.
     *
     * @param value
     * String value to set.
     * @param typValue
     * Type of the value.
     */
    public SaJNIValue(String value, int typValue) {
        stringValue = value;
        valueType = typValue;
    }

    /**
     * Initialize SaValue object of given type with date or time value.
     *
     * @param value
     * Date or time value to set.
     * @param typValue
     * Type of the value.
     */
    public SaJNIValue(Date value, int typValue) {
        setDateValues(value);
        valueType = typValue;
    }


    /**
     * Initialize the SaValue object by using a field of the result set.
     *
     * @param fieldObject the Field-Entry as object
     * @param fieldType the type of the field
     *
     * @throws Exception if the field value cannot be converted
     */
    public SaJNIValue(Object fieldObject, SaConstants.SaFieldType fieldType) throws Exception {


        valueType = fieldType.getType();

        String strValue = "";
        if (fieldObject != null) {
            strValue = fieldObject.toString();

            switch (fieldType) {

            case FT_INTEGER:
            case FT_COUNTER:
                // These casts throw ClassCastException for a field object of another class (for
                // example a Long for FT_INTEGER). That exception is not wrapped into the
                // "Conversion not possible" message.
                this.intValue = (Integer) fieldObject;
                break;

            case FT_DOUBLE:
            case FT_CURRENCY:
                this.floatValue = (Double) fieldObject;
                break;

            case FT_STRING:
            case FT_UNI_TEXT:
                stringValue = strValue;
                break;

            case FT_DATE:
                java.sql.Date sqlDate = (java.sql.Date) fieldObject;
                // The java.sql.Date is turned into a string and parsed again so that only its
                // calendar date survives; the time fields end up as midnight in the default zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    setDateValues( dateFormat.parse(sqlDate.toString()) );
                } catch (ParseException e) {
                    throw new Exception("Dateconversion not possible.", e);
                }
                break;

            case FT_TIME:
                // As with FT_DATE, only hour, minute and second survive. The date fields become
                // the 1970-01-01 base that SimpleDateFormat uses when no date is given.
                Time sqlTime = (Time) fieldObject;
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                try {
                    setDateValues(timeFormat.parse(sqlTime.toString()));
                } catch (ParseException e) {
                    throw new Exception("Timeconversion not possible.", e);
                }
                break;

            case FT_BOOLEAN:
                // Any string other than "0" or "false" counts as true, including the empty
                // string.
                boolValue = new Boolean(!strValue.equalsIgnoreCase("0") && !strValue.equalsIgnoreCase("false"));
                break;

            case FT_THUMBNAIL:
                this.binaryValue = (byte[]) fieldObject;
                break;

            case FT_DATETIME:
            case FT_HIJRIDATE:
                // Any Date, including a Timestamp (a Date subclass), is taken here directly, so
                // the string-parsing branch below is reached only by non-Date objects, and the
                // cast to Timestamp then fails for them.
                if (fieldObject instanceof Date) {
                    setDateValues((Date) fieldObject);
                    break;
                }
                Timestamp stamp = null;
                stamp = (Timestamp)fieldObject;

                // Lowercase "hh" is the 1-12 clock field, so a timestamp hour such as 14 is taken
                // leniently and still comes out as 14. A timestamp string carries up to nine
                // fraction digits, while "SSSS" reads them as a plain millisecond count that can
                // roll into the seconds.
                SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSSS");
                try {
                    // The stamp can never be null here because fieldObject was checked above; the
                    // epoch fallback is never reached.
                    if (stamp==null) {
                        setDateValues( new Date(0));
                    } else {
                        setDateValues( tsFormat.parse(stamp.toString()) );
                    }
                } catch (ParseException e) {
                    throw new Exception("Dateconversion not possible.", e);
                }
                break;

            case FT_BINARY:
                this.streamValue = (InputStream) fieldObject;
                break;

                        case FT_JCR_NAME:
                        case FT_JCR_PATH:
                        case FT_JCR_REF:
                        case FT_JCR_URI:
                        case FT_JCR_WEAK_REF:
                        case FT_JCR_BACK_LINK:
                                // For empty JCR values stringValue keeps its default "".
                                // FT_JCR_BACK_LINK is accepted here but not in parse.
                                if ((strValue==null)||(strValue.length()<=0)) break;    // Do not set field for empty JCR-Values!
                                stringValue = strValue;
                                break;

            default:
                throw new Exception("Conversion not possible.");
            }
        }
    }


    /**
     * Parsing String to value object by field type.
     */
    public final static SaJNIValue parse(String value, SaConstants.SaFieldType fieldType) throws Exception {

        // A null string gives an empty value of the requested type; the switch below never sees
        // null.
        if (value==null) return new SaJNIValue(fieldType.getType());

        switch (fieldType) {

        case FT_INTEGER:
        case FT_COUNTER:
            return new SaJNIValue(Integer.parseInt(value), fieldType.getType());

        case FT_DOUBLE:
        case FT_CURRENCY:
            return new SaJNIValue(Double.parseDouble(value), fieldType.getType());

        case FT_STRING:
        case FT_UNI_TEXT:
            return new SaJNIValue(value, fieldType.getType());

        case FT_DATE:
        case FT_TIME:
        case FT_DATETIME:
        case FT_HIJRIDATE:
            // The date is expanded into datevalues, and equalsContent later compares only the
            // fields that matter for the type.
            return new SaJNIValue(ISO8601.parse(value).getTime(), fieldType.getType());

        case FT_BOOLEAN:
            return new SaJNIValue(new Boolean(!value.equalsIgnoreCase("0") && !value.equalsIgnoreCase("false")).booleanValue());

        case FT_THUMBNAIL:
            // The bytes use the platform default charset, and this call resolves to the (Object,
            // SaFieldType) constructor, which casts to byte[] and InputStream respectively.
            return new SaJNIValue(value.getBytes(), fieldType);

        case FT_BINARY:
            ByteArrayInputStream stream = new ByteArrayInputStream(value.getBytes());
            return new SaJNIValue(stream, fieldType);

                case FT_JCR_NAME:
                case FT_JCR_PATH:
                case FT_JCR_REF:
                case FT_JCR_URI:
                case FT_JCR_WEAK_REF:
                        // An empty JCR string yields null rather than an empty value object, so
                        // callers must handle a null result.
                        if (value.length() == 0) return null;
                        return new SaJNIValue(value, fieldType.getType());


        default:
            throw new Exception("Conversion not possible.");
        }
    }

    /**
     * Read the boolean value
     *
     * @return Boolean value of this SaValue object.
     */
    public final boolean getBoolValue() {
        return boolValue;
    }

    /**
     * Read the integer value .
     *
     * @return Integer value of the object.
     */
    public final int getIntValue() {
        return intValue;
    }

    /**
     * Get the floatingpoint value.
     *
     */
    public final double getFloatValue() {
        return floatValue;
    }

    /**
     * Read the string value
     *
     * @return String value of the object.
     */
    public final String getStringValue() {
        return stringValue;
    }

    /**
     * Read the internal type of the value.
     *
     * @return Type of value.(See SaFieldType in SaConstants)
     */
    public final int getValueType() {
        return valueType;
    }

    /**
     * Get the date value of the object.
     *
     * @return Array of 'short' that holds the date values.
     */
    public final short[] getDateValue() {
        // This returns the internal array itself, so writes by the caller change this object.
        return datevalues;
    }

    /**
     * Read the calendar value
     *
     * @return Calendar value of the object.
     */
    public final Calendar getCalendarValue() {
        // Calendar.getInstance() starts at the current instant with default zone and locale. Every
        // field is overwritten below, so no part of "now" is left over. A never-set array (all
        // zeros) yields month -1, which the lenient calendar rolls to December of the year before
        // year 0.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, datevalues[DATE_YEAR]);
        cal.set(Calendar.MONTH, datevalues[DATE_MONTH] - 1);
        cal.set(Calendar.DAY_OF_MONTH, datevalues[DATE_DAY]);
        cal.set(Calendar.HOUR_OF_DAY, datevalues[DATE_HOUR]);
        cal.set(Calendar.MINUTE, datevalues[DATE_MINUTE]);
        cal.set(Calendar.SECOND, datevalues[DATE_SECOND]);
        cal.set(Calendar.MILLISECOND, datevalues[DATE_MSEC]);
        return cal;
    }

    /**
     * Read the binary value
     *
     * @return byte[] value of the object.
     */
    public final byte[] getBinaryValue() {
        return binaryValue;
    }

    /**
     * Read the stream value
     *
     * @return InputStream value of the object.
     */
    public final InputStream getStreamValue() {
        // The stream has priority; the binary fallback creates a fresh stream on each call, so
        // each caller reads from the start.
        if (streamValue != null) {
            return streamValue;
        } else {
            if (binaryValue != null) {
                return new ByteArrayInputStream(binaryValue);
            }
            return null;
        }
    }

    /**
     * Converts given value to string-representation.
     */
    public final String asString() {

        // Types that have no case here, and thumbnail or binary values, render as an empty string.
        switch (SaConstants.SaFieldType.getFromInt(valueType)) {

        case FT_INTEGER:
        case FT_COUNTER:
            return String.valueOf(intValue);

        case FT_DOUBLE:
        case FT_CURRENCY:
            return String.valueOf(floatValue);

        case FT_STRING:
        case FT_UNI_TEXT:
                case FT_JCR_NAME:
                case FT_JCR_PATH:
                case FT_JCR_REF:
                case FT_JCR_URI:
                case FT_JCR_WEAK_REF:
            return stringValue;

        case FT_DATE:
        case FT_TIME:
        case FT_DATETIME:
        case FT_HIJRIDATE:
            return ISO8601.format(getCalendarValue());

        case FT_BOOLEAN:
            return String.valueOf(boolValue);

        case FT_THUMBNAIL:
            return "";

        case FT_BINARY:
            return "";
        }
        return "";
    }

    /**
     * Sets the Type of the value.
     */
    public final void setValueType(int type) {
        valueType = type;
    }

    /**
     * Check equals of SaValue-object to compare.
     *
     */
    public final boolean equalsContent(SaValue compareValue) {

        boolean returnValue = false;

        // Comparing type of field - no way to compare two different types solved!
        if (this.valueType != compareValue.getValueType()) return false;

        try {
                // All handled value-type return true/false
            switch (this.valueType) {
            case 0:
                returnValue = this.stringValue.equals(compareValue.getStringValue());
                break;

            case 1: // SaConstants.SaFieldType.FT_INTEGER :
                returnValue = this.intValue == compareValue.getIntValue();
                break;

            case 2: // SaConstants.SaFieldType.FT_DOUBLE :
            case 12: // SaConstants.SaFieldType.FT_CURRENCY
                returnValue = this.floatValue == compareValue.getFloatValue();
                break;

            case 4: // SaConstants.SaFieldType.FT_DATE :
            case 5: // SaConstants.SaFieldType.FT_TIME :
            case 10: // SaConstants.SaFieldType.FT_DATETIME :
            case 13: // SaConstants.SaFieldType.FT_HIJRIDATE :
                short[] compareDatevalues = compareValue.getDateValue();
                int beginIndex = 0;
                int endIndex = 5;
                // Only indexes 3 through 5 (hour, minute, second) are compared for the time type.
                if (this.valueType == 5)
                    beginIndex = 3;
                if ((this.valueType == 4) || (this.valueType == 13))
                    endIndex = 2;
                // Both bounds are inclusive: the default range 0..5 compares year to second. Time
                // (5) compares 3..5 only, date and hijri date (4, 13) compare 0..2 only.
                // Milliseconds (index 6) are never compared.
                for (int i = beginIndex; i <= endIndex; i++) {
                    // Every pass overwrites returnValue, so the loop must break on the first
                    // mismatch or a later equal element would turn the result back to true.
                    returnValue = (this.datevalues[i] == compareDatevalues[i]);
                    if (returnValue == false)
                        break;
                }
                break;

            case 6: // SaConstants.SaFieldType.FT_BOOLEAN :
                returnValue = this.boolValue == compareValue.getBoolValue();
                break;

            case 7: // SaConstants.SaFieldType.FT_COUNTER :
                returnValue = this.intValue == compareValue.getIntValue();
                break;

            case 15:
            case 16:
            case 17:
            case 18:
                returnValue = this.stringValue.equals(compareValue.getStringValue());
                break;

            case 19:
            case 20:
            case 21:
                returnValue = this.stringValue.equals(compareValue.getStringValue());
                break;

            case 3:
            case 22:
            case 23:
                returnValue = this.stringValue.equals(compareValue.getStringValue());
                break;

                // BINARY-Fields not handled !
            case 8: // SaConstants.SaFieldType.FT_THUMBNAIL :
            case 9: // SaConstants.SaFieldType.FT_BINARY :
                returnValue = false;
                break;
            // Type codes not listed above leave returnValue false, so two such values never
            // compare equal.
            default:
                break;
            }
        } catch (Exception e) {
            // A failing getter on compareValue counts as "not equal" instead of propagating.
            returnValue = false;
        }
        return returnValue;
    }

    @Override
    public String toString() {
        return "type=" + this.valueType +
        ", string="+this.stringValue+
        ", int="+this.intValue;
    }
}
