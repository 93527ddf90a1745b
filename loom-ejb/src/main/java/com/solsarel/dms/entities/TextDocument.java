package com.solsarel.dms.entities;

import java.sql.Clob;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *	Document of type clob. Able to save any text and code files.
 */
@Entity
@DiscriminatorValue("TXT")

/**JAXB annotations*/
@XmlRootElement
public class TextDocument extends Document<Clob> {

	private static final long serialVersionUID = 7758060556611402551L;

}
