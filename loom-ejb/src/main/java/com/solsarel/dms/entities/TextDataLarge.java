package com.solsarel.dms.entities;

import com.solsarel.util.annotations.Label;

import java.sql.Clob;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *	LoomTextData as the representative of the textual DB stored data.<br>
 *	Available size depends on the DB user´s configuration.
 */
@Entity
@Table(name="LOOM_CLOBDATA_LARGE")

/**JAXB annotations*/
@XmlRootElement
public class TextDataLarge extends TextData {

	private static final long serialVersionUID = -7563397133445026447L;
	private Clob content;

	@Override
	@Label(de="Inhalt", en="content")
	public Clob getContent() {
		return content;
	}
	

	@Override
	@Column(name = "CONTENT_", length = DocumentData.DOCUMENT_STRING_LENGTH_LARGE)
	public void setContent(Clob contentGot) {
		this.content = contentGot;
	}

	

}
