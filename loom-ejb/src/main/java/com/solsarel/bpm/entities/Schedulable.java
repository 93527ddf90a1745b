/*
 * Abstract JPA root entity stored in LOOM_REMINDER, with TYPE_ as the discriminator column telling
 * subclasses apart. It keeps a remind time and points to another record only by class name plus
 * id, not by a mapped relation.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base class for entities that are scheduled at a remind time and refer to an instance by class name and id.
 */

@Entity
@XmlRootElement
@Table(name = "LOOM_REMINDER")
@DiscriminatorColumn(name = "TYPE_")
public abstract class Schedulable extends BasicEntityImpl {

	private static final long serialVersionUID = 3752748081991279011L;

	private Calendar remindTime;
	private String instanceClassName;
	/**
	 * No foreign key backs this pair, so the database does not check it.
	 */
	private Long instanceId;

	public Calendar getRemindTime() {
		return remindTime;
	}

	public void setRemindTime(Calendar remindTime) {
		this.remindTime = remindTime;
	}

	public String getInstanceClassName() {
		return instanceClassName;
	}

	public void setInstanceClassName(String instanceClassName) {
		this.instanceClassName = instanceClassName;
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Overridden only to map the inherited timestamp to the ARCHIVATION_TIME_ column.
	 */
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}

}
