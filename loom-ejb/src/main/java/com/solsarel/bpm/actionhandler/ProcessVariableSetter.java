/*
 * Sets one process variable from configured name and value strings. execute fills placeholders in
 * the name, and in the value as well unless replaceTokensInValue is something other than "true".
 * It can then pick a single field out of JSON inside the value by a dotted path. The result is
 * created on the root token, handed to EntityHelper with the entity manager, copied up through
 * every super process unless proceedSuper stops it, and kept in finalValue.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.util.EntityHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;

import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.json.JSONObject;

/**
 * 
 * This ActionHandler sets a ProcessVariable of the ActionHandler.
 * 
 *
 */
public class ProcessVariableSetter implements ActionHandler {

	private static final long serialVersionUID = -6440044192923749259L;
	
	private static final Log logger = LogFactory.getLog(ProcessVariableSetter.class);
	
	// Instance Variables
	private String name;

	private String value;
	/**
	 * Compared case-insensitively with "true"; any other text keeps the value exactly as
	 * configured.
	 */
	private String replaceTokensInValue = "true";
	/**
	 * Only "true" in any case, null or an empty string lets the value climb to super processes;
	 * "false" and any other text stop it there.
	 */
	private String proceedSuper = "false";
	/**
	 * A dot-separated path whose segments may end in an array index, e.g. "order.items[1].id".
	 */
	private String searchInJson = null;
	/**
	 * Holds the last value written by execute, so it can be read after the handler runs.
	 */
	private String finalValue = null;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance context = processInstance.getContextInstance();
		Token token = executionContext.getToken();

		Map<String, String> map = VariablesHelper.fillVariablesMap(executionContext.getNodeInstance());
		//replace variables in property NAME
		String renderedName  = VariablesHelper.replaceVariablesFromProperties(getName(), context, map);
		//default replace variables in property VALUE
		String renderedValue = value;
		if (replaceTokensInValue.equalsIgnoreCase("true")) {
			renderedValue = VariablesHelper.replaceVariablesFromProperties(renderedValue, context, map);
		}
		if(StringUtils.isNotBlank(searchInJson)){
			try{
				//replace variables in property SEARCH IN JSON PATH
				String renderedSearchInJson = VariablesHelper.replaceVariablesFromProperties(searchInJson, context, map);
				// For "order.items[1].id" this yields "order", "items[1]" and "id".
				String[] targets = renderedSearchInJson.split("\\.");
				//jsonString could be instance variable or current node variable
				JSONObject targetObject = new JSONObject(renderedValue.substring(renderedValue.indexOf("{"), renderedValue.lastIndexOf("}")+1));
				for (int i = 0; i<targets.length; i++){
					if(i < targets.length-1){
						if(targets[i].endsWith("]")){
							// "items[1]" yields the array name "items" and index 1; the element
							// must be a JSON object, or the cast fails.
							int index = new Integer(targets[i].split("\\[")[1].split("\\]")[0]);
							targetObject = (JSONObject)targetObject.getJSONArray(targets[i].split("\\[")[0]).get(index);
						}else{
							targetObject = targetObject.getJSONObject(targets[i]);
						}
					}else{
						// The last segment may name a value of any JSON type, and its toString
						// becomes the new value.
						renderedValue = targetObject.get(targets[i]).toString();
					}
				}
				//replace variables again after searching json... maybe it hits the bingo ;-)
				renderedValue = VariablesHelper.replaceVariablesFromProperties(renderedValue, context, map);
			}catch (Exception e) {
				// On any failure the value keeps what it had before the failing step, and the
				// variable is still set with it.
				logger.info("something went wrong while parsing jsonString. " + "path: " + searchInJson + " value: " + renderedValue + " exception: " + e.getMessage());
			}
		}
		//set final variable
		context.createVariable(renderedName, renderedValue, token.getProcessInstance().getRootToken());
		//and then also write Entity
		EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
		EntityHelper.handleProcessVariable(renderedValue, renderedName, processInstance, entityManager);
		if(getProceedSuper() == null || "".equalsIgnoreCase(getProceedSuper()) || "true".equalsIgnoreCase(getProceedSuper())) {
			ProcessInstance superProcessInstance = processInstance;
			// Each step moves to the instance owning the current super process token and creates
			// the variable on that token, until an instance has no super process token.
			while(superProcessInstance.getSuperProcessToken() != null) {
				Token superProcessToken = superProcessInstance.getSuperProcessToken();
				superProcessInstance = superProcessToken.getProcessInstance();
				ContextInstance superContext = superProcessInstance.getContextInstance();
				superContext.createVariable(renderedName, renderedValue, superProcessToken);
			}
		}
		setFinalValue(renderedValue);
	}

	// Getter and Setter
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public String getProceedSuper() {
		return proceedSuper;
	}

	public void setProceedSuper(String proceedSuper) {
		this.proceedSuper = proceedSuper;
	}

	public String getFinalValue() {
		return finalValue;
	}

	public void setFinalValue(String finalValue) {
		this.finalValue = finalValue;
	}

}
