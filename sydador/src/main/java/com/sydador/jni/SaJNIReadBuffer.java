/*
 * Pairs a document handle with a chunk of bytes read for it and the name of the file the bytes
 * belong to, all stored as given.
 */
package com.sydador.jni;

import java.io.Serializable;

public class SaJNIReadBuffer
  implements Serializable
{
  private static final long serialVersionUID = 7373801737938785630L;
  private SaJNIDocHandle handle;
  private byte[] buffer;
  private String fileName = "";

  public SaJNIReadBuffer(SaJNIDocHandle docHandle, byte[] bBuffer, String docFileName)
  {
    this.handle = docHandle;
    this.buffer = bBuffer;
    this.fileName = docFileName;
  }

  public byte[] getBuffer()
  {
    return this.buffer;
  }

  public SaJNIDocHandle getHandle() {
    return this.handle;
  }

  /**
   * Dereferences both handle and buffer, so it throws NullPointerException if either was null.
   * Example output: "Handlesize=4096 Handleoffset=0 Buffersize=4096".
   */
  public String toString()
  {
    return "Handlesize=" + this.handle.getSize() + " Handleoffset=" + this.handle.getOffset() + " Buffersize=" + this.buffer.length;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void setFileName(String newFileName)
  {
    this.fileName = newFileName;
  }
}
