/*
 * Declares the local EJB business view of a DMS bean, whose request-handling operations take a
 * servlet request and response and return nothing, so any output they produce must go through the
 * response. It also declares a batch call that attaches files to process instances, a smart-form
 * preparation step and an upload security check. Because it extends BasicServlet, an implementing
 * bean must satisfy that interface's members as well.
 */
package com.solsarel.dms.beans;

import com.solsarel.bpm.BPMEntity;
import com.solsarel.servlets.beans.BasicServlet;

import java.io.IOException;

import javax.ejb.Local;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;

@Local
public interface DMSManager extends BasicServlet {

    public void doUpload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    public void doGetDocument(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public void doGetThumbnail(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public void doGetSmartForm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    public void doGenerateTemplate(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public void addFilesToProcessInstance(String path, String fileRegex, String variableRegex, String definitionName, String variableName, Boolean deleteFiles, String moveTo);

    public void doGetSectionDefinition(HttpServletRequest request, HttpServletResponse response) throws IOException;
    
    /**
     * The throws clause lists Exception, which already covers every other checked exception named
     * here, so callers must catch or declare Exception itself.
     */
    public void prepareSmartFoam(String entityClassName, Long entityId, HttpServletRequest request, HttpServletResponse response,
    		Boolean bIsSearchRequest, ProcessDefinition processDefinition, ExecutionContext executionContext, BPMEntity bpmEntity) throws Exception, ClassNotFoundException, 
    		InstantiationException, IllegalAccessException, IOException;

	/**
	 * Implicitly public like every interface method; SecurityException is unchecked, so the throws
	 * clause does not force callers to handle it.
	 */
	boolean checkSecurityUpload(String entityClassName, Long entityid) throws SecurityException;
}
