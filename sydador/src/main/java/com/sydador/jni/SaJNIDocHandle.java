/*
 * Carries the state of one document between Java and the JNI layer. Five native addresses and an
 * element count are fixed at construction. The document id and system row id are filled in later
 * by setUID, and the size and offset are updated as data is read. The closed flag moves only from
 * false to true. SaJNIReadBuffer reads getSize and getOffset to build its summary string.
 */
package com.sydador.jni;

import java.io.Serializable;

public class SaJNIDocHandle implements Serializable {
  
	/**
	 * for serialization
	 */
	private static final long serialVersionUID = 818568571488731947L;
  
	private long docAddress;
	private long newAddress;
	private long memberAddress;
	private long defAddress;
	private long fileAddress;
	private String docID;
	private String sysRowId;
	private int size;
	private long offset;
	private long elemCnt;
	private boolean closed;
	private String fileName;
	 
	/**
	 * Constructor
	 * @param address Document address
	 * @param docNewAddress New document address
	 * @param docMemberAddress Member address
	 * @param docDefAddress Definition address
	 * @param docFileAddress File address
	 * @param docElemCnt Number of elements
	 */
	public SaJNIDocHandle(long address, long docNewAddress, long docMemberAddress, long docDefAddress, long docFileAddress, long docElemCnt) {
	    // Every field is first reset to zero or empty and then overwritten from the arguments. The
	    // id, row-id and file-name strings stay empty until setUID or setFileName runs, so their
	    // getters return "" rather than null right after construction.
	    this.docAddress = 0L;
	    this.newAddress = 0L;
	    this.memberAddress = 0L;
	    this.defAddress = 0L;
	    this.fileAddress = 0L;
	    this.docID = "";
	    this.sysRowId = "";
	    this.fileName = "";
	    this.elemCnt = 0L;
	    this.size = 0;
	    this.offset = 0L;
	    this.docAddress = address;
	    this.newAddress = docNewAddress;
	    this.memberAddress = docMemberAddress;
	    this.defAddress = docDefAddress;
	    this.fileAddress = docFileAddress;
	    this.elemCnt = docElemCnt;
	    this.closed = false;
	    this.docID = "";
	    this.sysRowId = "";
	    this.fileName = "";
	  }

	public final void setUID(String hdoc, String docSysRowId)
	  {
	    this.docID = hdoc;
	    this.sysRowId = docSysRowId;
	  }

	/**
	 * Sets both values in one call, whereas setSize changes only the size and keeps the current
	 * offset.
	 */
	public final void setSizeAndOffset(int docSize, long docOffset)
	  {
	    this.size = docSize;
	    this.offset = docOffset;
	  }

	public final int getSize()
	  {
	    return this.size;
	  }

	public final void setSize(int value)
	  {
	    this.size = value;
	  }

	public final long getOffset()
	  {
	    return this.offset;
	  }

	public final boolean isClosed()
	  {
	    return this.closed;
	  }

	/**
	 * This is a one-way switch, because no method in this class sets closed back to false.
	 */
	public final void close() {
      this.closed = true;
    }

	public final long getElementCount() {
      return this.elemCnt;
    }

	public final String getDocID() {
      return this.docID;
    }

	public final String getSysRowId() {
      return this.sysRowId;
    }

	public String getFileName() {
      return this.fileName;
    }

	public void setFileName(String newFileName) {
      this.fileName = newFileName;
    }
}
