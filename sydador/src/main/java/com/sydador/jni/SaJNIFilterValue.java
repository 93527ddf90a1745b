package com.sydador.jni;

import com.sydador.intf.SaFilterValue;

import java.io.Serializable;

public class SaJNIFilterValue implements Serializable, SaFilterValue
{
  private static final long serialVersionUID = -6121276948983570564L;

  private static final int HASH7 = 7;

  private static final int HASH31 = 31;

  private String fieldName;

  private String filterValue;

  private int flags = 0;

  public SaJNIFilterValue(String name, String value)
  {
    this.fieldName = name;
    this.filterValue = value;
    this.flags = 0;
  }

  public SaJNIFilterValue(String name, String value, int filterFlag)
  {
    // Flags default to 0 in the two-argument constructor and are overwritten here.
    this(name, value);
    this.flags = filterFlag;
  }

  public String getFieldName()
  {
    return this.fieldName;
  }

  public void setFieldName(String name)
  {
    this.fieldName = name;
  }

  public String getFilterValue()
  {
    return this.filterValue;
  }

  public void setFilterValue(String value)
  {
    this.filterValue = value;
  }

  public int getFlags()
  {
    return this.flags;
  }

  public void setFlags(int filterFlags)
  {
    this.flags = filterFlags;
  }

  /**
   * Returns a string representation of the filter value.
   * 
   * @return string representation
   */
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("fieldName=");
    stringBuilder.append(this.fieldName);
    stringBuilder.append(", value=");
    stringBuilder.append(this.filterValue);
    stringBuilder.append(", flags=");
    stringBuilder.append(this.flags);
    return stringBuilder.toString();
  }

  /**
   * This method determines if two {@link SaJNIFilterValue} are equal or not.<br>
   * <br>
   * Two filter values are equal if the flags, the field names and the filter
   * values are the same.
   * 
   * @param obj
   *          The object to compare.
   * @return True if equal, false otherwise.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null || obj.getClass() != getClass())
    {
      return false;
    }

    SaJNIFilterValue sfv = (SaJNIFilterValue) obj;

    // Null-tolerant comparison: two null field names or two null values count as equal.
    return this.flags == sfv.flags && (this.fieldName == sfv.fieldName || (this.fieldName != null && this.fieldName.equals(sfv.fieldName))) && (this.filterValue == sfv.filterValue ||
                    (this.filterValue != null && this.filterValue.equals(sfv.filterValue)));
  }

  public int hashCode()
  {
    int hash = HASH7;

    hash = HASH31 * hash + this.flags;

    // String concatenation never yields null, so the null branch below is never taken; nulls hash
    // as the text "null".
    String hashString = this.fieldName + this.filterValue;

    if (null == hashString)
    {
      hash *= HASH31;
    } else
    {
      // Hashing the joined string keeps hashCode consistent with equals, but different splits such
      // as "ab"+"c" and "a"+"bc" collide.
      hash = HASH31 * hash + hashString.hashCode();
    }

    return hash;
  }
}
