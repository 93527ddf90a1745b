/*
 * A concrete DbConnection with no fields of its own, stored in LOOM_DBCONNECTION with CLASS value
 * DS and exposed to JAXB through its properties.
 */
package com.solsarel.base.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@DiscriminatorValue("DS")
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class DataSourceConnection extends DbConnection {

	private static final long serialVersionUID = -7010567616206579777L;

}
