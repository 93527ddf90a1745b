/*
 * Defines a Schedulable entity, identified by the discriminator value ESCALATION, that adds only
 * the name of a handler class.
 */
package com.solsarel.bpm.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@DiscriminatorValue("ESCALATION")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
public class Escalation extends Schedulable {

    /**
     * The name is stored as a plain string. Nothing here loads or checks the class.
     */
    private String handlerClassName;

    public String getHandlerClassName() {
	return handlerClassName;
    }

    public void setHandlerClassName(String handlerClassName) {
	this.handlerClassName = handlerClassName;
    }
}
