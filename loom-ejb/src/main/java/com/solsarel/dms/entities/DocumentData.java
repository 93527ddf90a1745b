package com.solsarel.dms.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;

import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Mapped superclass only, so each concrete data subclass gets its own table with these shared
 * columns.
 */
@MappedSuperclass
@XmlRootElement
public class DocumentData<B> extends BasicEntityImpl {

	/**
	 * Maximal length of large string in DB
	 */
	public static final int DOCUMENT_STRING_LENGTH_LARGE = 2147483647;

	/**
	 * Maximal length of medium string in DB
	 */
	public static final int DOCUMENT_STRING_LENGTH_MEDIUM = 16777215;

	/**
	 * Maximal length of small string in DB
	 */
	public static final int DOCUMENT_STRING_LENGTH_SMALL = 65535;

	/**
	 * Maximal length of large blob in DB
	 */
	public static final int DOCUMENT_BLOB_LENGTH_LARGE = 2147483647;

	/**
	 * Maximal length of medium blob in DB
	 */
	public static final int DOCUMENT_BLOB_LENGTH_MEDIUM = 16777215;

	/**
	 * Maximal length of small blob in DB
	 */
	public static final int DOCUMENT_BLOB_LENGTH_SMALL = 65535;
	
	/**
	 * Column name shared by the content mappings of the data subclasses.
	 */
	public static final String CONTENT_COLLUMN_NAME = "CONTENT_";	
	
	private static final long serialVersionUID = 4447637198162386837L;

	/**
	 * Document copies its own object version here when it creates new data under versioning or for
	 * a connector.
	 */
	private Long	objectVersion;
	private String	textComment;
	
	@Label(de = "Kommentar", en = "comment")
	public String getTextComment() {
		return textComment;
	}
	
	public void setTextComment(String textComment) {
		this.textComment = textComment;
	}

	@Label(de = "Version", en = "version")
	public Long getObjectVersion() {
		return objectVersion;
	}

	public void setObjectVersion(Long objectVersion) {
		this.objectVersion = objectVersion;
	}

}
