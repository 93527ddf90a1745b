/*
 * Contract for smart-form handlers: write a form's XML for an execution context, optionally as
 * search request, and return its data; sections carry class SECTION_CLASS_NAME.
 */
package com.solsarel.bpm.actionhandler.smartform;

import com.solsarel.util.webservice.WSEntity;

import java.io.OutputStream;

import org.jbpm.graph.exe.ExecutionContext;

public interface SmartFormHandler {
	public static final String SECTION_CLASS_NAME = "section";
	public void writeSmartFormXML(OutputStream os, ExecutionContext executionContextGot, boolean isSearchRequestGot) throws Exception;
	public WSEntity getSmartFormData(ExecutionContext executionContextGot) throws Exception; 
}
