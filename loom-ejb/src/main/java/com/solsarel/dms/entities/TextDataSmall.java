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
@Table(name="LOOM_CLOBDATA_SMALL")

/**JAXB annotations*/
@XmlRootElement
public class TextDataSmall extends TextData {

	private static final long serialVersionUID = 800178012605263549L;
	private Clob content;

	@Override
	@Column(name = "CONTENT_", length = DocumentData.DOCUMENT_STRING_LENGTH_SMALL)
	@Label(de="Inhalt", en="Content")
	public Clob getContent() {
		return content;
	}
	

	@Override
	public void setContent(Clob contentGot) {
		this.content = contentGot;
	}

	

}
