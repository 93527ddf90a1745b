/*
 * Contract for serializable beans with a Long id and a name, marked for JAXB binding through
 * property accessors.
 */
package com.solsarel.entities;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public interface BasicBean extends Serializable {

    public Long getId();

    public void setId(Long id);

    public String getName();

    public void setName(String name);

}
