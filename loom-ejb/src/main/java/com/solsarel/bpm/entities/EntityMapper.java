/*
 * Records a reference to a persistent object as its class name and Long id, alongside a jBPM
 * ProcessInstance. setEntity finds the id reflectively in a field named id, Id or ID, declared on
 * the object's class or any superclass. The class name is recorded only when that field holds a
 * non-null value.
 */
package com.solsarel.bpm.entities;

import java.io.Serializable;
import java.lang.reflect.Field;

import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;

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

	    // findField looks at fields of any visibility up the class hierarchy and returns null
	    // when no field of that name exists.
	    fieldId = findField(objectGot.getClass(), "id");
	    // The names are tried in the order id, Id, ID, and the first field found wins.
	    if (fieldId == null) {
		fieldId = findField(objectGot.getClass(), "Id");
	    }
	    if (fieldId == null) {
		fieldId = findField(objectGot.getClass(), "ID");
	    }
	    if (fieldId != null) {
		// This lets private id fields be read as well as public ones.
		fieldId.setAccessible(true);
		Object objID = null;
		try {
		    objID = fieldId.get(objectGot);
		    if (objID != null) {
			// An id of another type, such as an Integer, leaves entityId unchanged while className
			// is still set.
			if (Long.class.isAssignableFrom(objID.getClass())) {
			    setEntityId((Long) objID);
			}
			setClassName(strClassNameGot);
		    }
		} catch (IllegalArgumentException e) {
		    // Reflection errors are logged and not rethrown, so the mapper keeps whatever values
		    // it held before.
		    logger.error(e.getMessage() + ": " + e.getStackTrace());
		} catch (IllegalAccessException e) {
		    logger.error(e.getMessage() + ": " + e.getStackTrace());
		}
	    }
	}
    }

    /**
     * This walks from clazz up through each superclass until Object has been checked. It returns
     * the first declared field with that name, or null when no class in the chain declares one.
     */
    private static Field findField(Class<?> clazz, String name) {
	for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
	    try {
		return c.getDeclaredField(name);
	    } catch (NoSuchFieldException e) {
		// try the superclass
	    }
	}
	return null;
    }

}
