/*
 * Persists, as a JPA entity, the runtime assignment of one swimlane within a process instance: the
 * User actor, the Identity pool, the defining Swimlane and its TaskMgmtInstance. JAXB reads the
 * getters because access is PROPERTY. The actor and pool are written through a string adapter, the
 * process instance as an ID reference, and the swimlane and task management links are left out of
 * the XML. The translation is never stored here: it is read from the swimlane each time.
 */
package org.jbpm.taskmgmt.exe;

import com.solsarel.base.BasicVersionedEntityImpl;
import com.solsarel.bpm.BPMEntity;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jboss.envers.Versioned;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.def.Swimlane;

@Entity
@Table(name = "LOOM_SWIMLANEINSTANCE")
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class SwimlaneInstance extends BasicVersionedEntityImpl implements
		Serializable, Assignable, BPMEntity {
	private static final long serialVersionUID = -6056797311473009678L;
	private User actor;
	private Identity pooledActor;
	private Swimlane swimlane;
	private TaskMgmtInstance taskMgmtInstance;
	private ProcessInstance processInstance;

	public SwimlaneInstance() {
	}

	/**
	 * Copies the swimlane's name before linking it, so swimlaneGot must not be null;
	 * taskMgmtInstance stays unset.
	 */
	public SwimlaneInstance(Swimlane swimlaneGot,
			ProcessInstance processInstanceGot) {
		this();
		this.setName(swimlaneGot.getName());
		this.setSwimlane(swimlaneGot);
		this.setProcessInstance(processInstanceGot);
	}

	/**
	 * Excluded from XML, so unmarshalled instances arrive without their swimlane and
	 * getTranslation needs it set again first.
	 */
	@XmlTransient
	@ManyToOne
	public Swimlane getSwimlane() {
		return swimlane;
	}

	public void setSwimlane(Swimlane swimlane) {
		this.swimlane = swimlane;
	}

	@XmlTransient
	@ManyToOne
	public TaskMgmtInstance getTaskMgmtInstance() {
		return taskMgmtInstance;
	}

	public void setTaskMgmtInstance(TaskMgmtInstance taskMgmtInstance) {
		this.taskMgmtInstance = taskMgmtInstance;
	}

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@ManyToOne
	@Label(de = "Bearbeiter", en = "Actor")
	public User getActor() {
		return actor;
	}

	public void setActor(User actor) {
		this.actor = actor;
	}

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@ManyToOne
	@JoinColumn(name = "POOLEDACTOR_")
	@Label(de = "Gruppe",en="Group")
	public Identity getPooledActor() {
		return pooledActor;
	}

	public void setPooledActor(Identity identity) {
		this.pooledActor = identity;
	}

	/**
	 * Written to XML as an ID reference rather than an embedded process instance.
	 */
	@ManyToOne
	@JoinColumn(name = "PROCINST_")
	@Label(de = "Prozessinstanz", en = "Processinstance")
	@XmlIDREF
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}
	
	/**
	 * Overridden only to attach the Versioned and Label annotations; the value comes unchanged
	 * from the superclass.
	 */
	@Versioned
	@Label(de="Name", en="Name")
	public String getName() {
		return super.getName();
	}


	/**
	 * Not mapped to a column; it delegates to the swimlane and throws NullPointerException when no
	 * swimlane is set.
	 */
	@Transient 
	public Translation getTranslation() {
		return getSwimlane().getTranslation();
	}

	/**
	 * Calls have no effect: the translation is always read from the swimlane.
	 */
	public void setTranslation(Translation t){
		//nop
	}
}
