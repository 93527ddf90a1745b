package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.webservice.WSEntity;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 *  use this ActionHandler to create and start a new ProcessInstance
 *  
 *  !ATTENTION! this is not a decision handler - do not use it for decisions!
 */
public class StartProcessInstanceActionHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(this.getClass());

	/** will be the generated serialVersionUID */
	private static final long serialVersionUID = -3461160865009793770L;

	private String name;
	
	// default or FallbackValue
	private String defaultValue;

	//Prefix ProcessInstanceName
	private String prefixInstanceName;
	
	//Flag para indicar si pasa o no las variables de proceso.
	private boolean giveProcessVariables;
	
	//Nombre del proceso al que se quiere hacer la llamada (por si no viniese en las variables de proceso)
	private String strProcessDefinitionNameConfig;
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		//Obtenemos instancias pertinentes.
		ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance context = processInstance.getContextInstance();
		executionContext.getToken();
		
		// The definition name is read from the process variable named by "name" and falls back to
		// defaultValue if that is null or empty.
		String strProcessDefinitionName = (String) context.getVariable(getName());
		
		if((strProcessDefinitionName == null) || ("".equalsIgnoreCase(strProcessDefinitionName)))
		{
			//nimmt DefaultValue-Wert
			strProcessDefinitionName = getDefaultValue();
		}
		
		// When variables are passed on, the manager starts the instance using the configured
		// definition name. strProcessDefinitionName is passed only as the last argument. A blank
		// config means nothing is started; it is only logged.
		if(giveProcessVariables)
		{
			//Si se pasan las variables del proceso, lo llamamos por métodos vía EJB.
			ProcessVariableManager processVariableManager = JNDIHelper.getJNDIObject(ProcessVariableManager.class, "java:app/loom-ejb/ProcessVariableManagerImpl", executionContext.getJbpmContext());
			if (StringUtils.isNotBlank(strProcessDefinitionNameConfig))
				{
					processVariableManager.startNewProcessInstance(strProcessDefinitionNameConfig, giveProcessVariables, processInstance, strProcessDefinitionName);
							logger.info("Neue Instanz: " + strProcessDefinitionName + " gestartet.");
				}
				else
				{
					logger.warn("Process " + strProcessDefinitionName + " not started: No ProcessDef-Config set. " + strProcessDefinitionNameConfig);
				}
			
			return;
		}
		else
		{
			//Si no se pasan, lo creamos vía EJB.
			ProcessDefinitionManager processDefinitionManager = JNDIHelper.getJNDIObject(ProcessDefinitionManager.class, "java:app/loom-ejb/ProcessDefinitionManagerImpl", executionContext.getJbpmContext());
			// If no definition with this name exists, the getId call below fails with a
			// NullPointerException. That exception propagates to the process, because there is no
			// catch here.
			ProcessDefinition processDefinition = processDefinitionManager.findLatestProcessDefinitionByName(strProcessDefinitionName);
	
			ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, "java:app/loom-ejb/ProcessInstanceManagerImpl", executionContext.getJbpmContext());
			
			String strProcessInstanceName = "";
			
			if(getPrefixInstanceName() != null && !"".equalsIgnoreCase(getPrefixInstanceName()))
			{
				strProcessInstanceName = getPrefixInstanceName() + " ";
			}
			
			// The new instance is named after the current one, with the optional prefix and a
			// space in front. For example, prefix "Sub" on "Order 7" gives "Sub Order 7".
			strProcessInstanceName = strProcessInstanceName + processInstance.getName();
			
			// The other properties are set to empty strings, so no description, tags or schedule
			// are carried over.
			WSEntity wsProcessInstance = new WSEntity();
			wsProcessInstance.setPropertyStringValue("name", strProcessInstanceName); 
			wsProcessInstance.setPropertyStringValue("parameter", ""); 
			wsProcessInstance.setPropertyStringValue("description", ""); 
			wsProcessInstance.setPropertyStringValue("tags", "");
			wsProcessInstance.setPropertyStringValue("scheduledStart", "");
			wsProcessInstance.setPropertyStringValue("scheduledEnd", "");
			
			processInstanceManager.createProcessInstance(processDefinition.getId(), wsProcessInstance, new WSEntity());
					
		}		
	}
	
	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the defaultValue
	 */
	public final String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue
	 *            the defaultValue to set
	 */
	public final void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the prefixInstanceName
	 */
	public final String getPrefixInstanceName() {
		return prefixInstanceName;
	}

	/**
	 * @param prefixInstanceName
	 *            the prefixInstanceName to set
	 */
	public final void setPrefixInstanceName(String prefixInstanceName) {
		this.prefixInstanceName = prefixInstanceName;
	}

	public boolean isGiveProcessVariables() {
		return giveProcessVariables;
	}

	public void setGiveProcessVariables(boolean giveProcessVariables) {
		this.giveProcessVariables = giveProcessVariables;
	}

	public String getStrProcessDefinitionNameConfig() {
		return strProcessDefinitionNameConfig;
	}

	public void setStrProcessDefinitionNameConfig(
			String strProcessDefinitionNameConfig) {
		this.strProcessDefinitionNameConfig = strProcessDefinitionNameConfig;
	}
}
