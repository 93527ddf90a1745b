package com.solsarel.bpm.entities;

import java.io.Serializable;
import java.lang.reflect.Field;

import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Refers to an entity by class name and id, together with the process instance it belongs to.
 */
public class EntityMapper implements Serializable {
    private Log logger = LogFactory.getLog(getClass());

    private static final long serialVersionUID = 5245049438499629370L;

    private String className;
    private Long entityId;
    private ProcessInstance processInstance;

    public String getClassName() {
	return className;
    }

    public void setClassName(String className) {
	this.className = className;
    }

    public Long getEntityId() {
	return entityId;
    }

    public void setEntityId(Long entityId) {
	this.entityId = entityId;
    }

    public ProcessInstance getProcessInstance() {
	return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
	this.processInstance = processInstance;
    }

    /**
     * liest die Id der Hibernate Entity und den Klassennamen
     * 
     * @param objectGot
     * @throws NoSuchFieldException
     */
    @Transient
    public void setEntity(Object objectGot) throws NoSuchFieldException {

	if (objectGot != null) {
	    String strClassNameGot = objectGot.getClass().getName();
	    Field fieldId = null;

	    // getField finds public fields only and throws NoSuchFieldException instead of returning
	    // null, so a missing public "id" ends the method with that exception.
	    fieldId = objectGot.getClass().getField("id");
	    if (fieldId == null) {
		fieldId = objectGot.getClass().getField("Id");
	    }
	    if (fieldId == null) {
		fieldId = objectGot.getClass().getField("ID");
	    } else {
		fieldId.setAccessible(true);
		Object objID = null;
		try {
		    objID = fieldId.get(objectGot);
		    // The class name is stored only when the id is non-null, and the id is stored only
		    // when it is a Long.
		    if (objID != null) {
			if (Long.class.isAssignableFrom(objID.getClass())) {
			    setEntityId((Long) objID);
			}
			setClassName(strClassNameGot);
		    }
		} catch (IllegalArgumentException e) {
		    logger.error(e.getMessage() + ": " + e.getStackTrace());
		} catch (IllegalAccessException e) {
		    logger.error(e.getMessage() + ": " + e.getStackTrace());
		}
	    }
	}
    }

}
