/*
 * Converts byte arrays to lowercase hexadecimal text and back, two characters per byte with the
 * high nibble first. Overloads without a destination allocate one sized from the input and
 * delegate to the array-based encode or decode, which do the work through xTab.
 */
package com.solsarel.util.xml;

/**
 * Encoder for XML Encoding and Decoding of byte Arrays
 */
public class HexCoder {
  public static String vcid = "$Id: HexCoder.java,v 1.2 2003/01/29 12:45:40 devuser Exp $";
//------------------------------------------------------------------------------
  public static final char[] xTab = new char[] {
    '0', '1', '2', '3',
    '4', '5', '6', '7',
    '8', '9', 'a', 'b',
    'c', 'd', 'e', 'f'
  };
//------------------------------------------------------------------------------
  public static final char[] encode(byte[] todump) {
    // Each byte becomes two characters, so 3 bytes need a 6-character buffer.
    char[] theHexBuf = new char[todump.length << 1];
    return encode (todump, 0 , theHexBuf, 0, todump.length);
  }
//------------------------------------------------------------------------------
  public static final char[] encode(byte[] todump, int off, int length) {
    char[] theHexBuf = new char[length << 1];
    return encode (todump, off, theHexBuf, 0, length);
  }
//------------------------------------------------------------------------------
  public static final char[] encode(byte[] source, int sourceoff, char[] dest, int destoff, int length) {
    int pos = destoff;
    for (int i = sourceoff; i < sourceoff+length; i++) {
      byte theByte = source[i];
      // The mask is needed because shifting a negative byte sign-extends: for 0xA5 (-91), >> 4
      // yields -6, and & 0xf turns it into 10, giving 'a', then '5'.
      dest[pos++] = xTab[(theByte >> 4) & 0xf ];
      dest[pos++] = xTab[ theByte & 0xf ];
    }
    return dest;
  }
//------------------------------------------------------------------------------
  public static final byte[] decode(String aHexString, byte[] buf, int offset) {
    return decode( aHexString.toCharArray(), buf, offset );
  }
//------------------------------------------------------------------------------
  public static final byte[] decode(char[] theHexBuf, byte[] buf, int offset) {
    // Half the character count gives the byte count; an odd trailing character is ignored, and buf
    // must have room from offset onward.
    int length = (theHexBuf.length) >> 1;
    int pos = 0;
    for (int i = offset; i < offset + length; i++) {
      // The first character fills the high nibble and the second is ORed in, so "a5" becomes 0xA0
      // | 0x5 = 0xA5.
      buf[i] = (byte) (toByte( theHexBuf[pos++] ) << 4);
      buf[i] |= toByte( theHexBuf[pos++] );
    }
    return buf;
  }
//------------------------------------------------------------------------------
  public static final byte[] decode(char[] theHexBuf) {
    byte[] theByteArray = new byte[ theHexBuf.length >> 1];
    return decode(theHexBuf, theByteArray, 0);
  }
//------------------------------------------------------------------------------
  public static final byte[] decode(String aHexString) {
    byte[] theByteArray = new byte[ aHexString.length() >> 1];
    return decode(aHexString, theByteArray, 0);
  }
//------------------------------------------------------------------------------
  protected static final byte toByte(char aHexChar) {
    // Only characters in xTab are accepted, so uppercase digits such as 'A' raise
    // IllegalArgumentException.
    for (byte i = 0; i < 16; i++) {
      if (aHexChar == xTab[i ] ) {
        return i;
      }
    }
    throw new IllegalArgumentException();
  }
//------------------------------------------------------------------------------
}
