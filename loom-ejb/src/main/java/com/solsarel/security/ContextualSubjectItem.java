/*
 * Holds a context entity class, a subject alias and the role names tied to that context, read and
 * replaced through plain getters and setters.
 */
package com.solsarel.security;

import com.solsarel.base.LoomSerializableImpl;

import java.util.ArrayList;
import java.util.List;

public class ContextualSubjectItem {
    private Class<? extends LoomSerializableImpl> ctxClass;
    private String subjectAlias;
    private List<String> contextRoles;

    public ContextualSubjectItem(Class<? extends LoomSerializableImpl> ctxClass, String subjectAlias, List<String> contextRoles) {
        super();
        this.ctxClass = ctxClass;
        this.subjectAlias = subjectAlias;
        this.contextRoles = contextRoles;
    }

    public Class<? extends LoomSerializableImpl> getCtxClass() {
        return ctxClass;
    }

    public void setCtxClass(Class<? extends LoomSerializableImpl> ctxClass) {
        this.ctxClass = ctxClass;
    }

    public String getSubjectAlias() {
        return subjectAlias;
    }

    public void setSubjectAlias(String subjectAlias) {
        this.subjectAlias = subjectAlias;
    }

    public List<String> getContextRoles() {
        // A null list is replaced by an empty ArrayList, so callers can add roles directly; the
        // constructor and setter store the given list reference as is.
        if (contextRoles == null) {
            contextRoles = new ArrayList<String>();
        }

        return contextRoles;
    }

    public void setContextRoles(List<String> contextRoles) {
        this.contextRoles = contextRoles;
    }
}
