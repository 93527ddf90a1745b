/*
 * Extends jBPM's TaskInstance, implements BasicBean, and adds only a protected version field,
 * which has no accessors here.
 */
package com.solsarel.bpm.entities;

import com.solsarel.entities.BasicBean;

import javax.xml.bind.annotation.XmlRootElement;

import org.jbpm.taskmgmt.exe.TaskInstance;

@XmlRootElement
public class LoomTaskInstance_old extends TaskInstance implements BasicBean {
    private static final long serialVersionUID = -8034567328657921138L;

    protected Long version;

    public LoomTaskInstance_old() {
	super();
    }
}
