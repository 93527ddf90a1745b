package com.solsarel.bpm.actionhandler;

import com.solsarel.util.VariablesHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * this will rename the current instance by the name given by parameter;
 * only variables were hold in context are usable at the moment
 */

public class RenameInstanceHandler implements ActionHandler {

	private static final long serialVersionUID = -4939163713996289009L;

    /** name of the instance */
	private String instanceName;

	/** variable the new instance name is written to, if set */
	private String writeNameInVariable;

	/** 
	 * if true old instance name remains as a prefix
	 */
	private boolean keepInstanceName = false;

	// START ActionHandler methods
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// get all informations
		ProcessInstance processInstance = executionContext.getProcessInstance();
		String pInstanceName = processInstance.getName();
		ContextInstance contextPI = processInstance.getContextInstance();

		// replace variables , be backward compatible .. ;)
		if (instanceName.contains("#{")) {
			// Rewrites #{ markers to ${ before substitution. The field itself is overwritten, so
			// later executions see the converted text. instanceName must be set, otherwise
			// contains throws.
			instanceName = StringUtils.replace(instanceName, "#{", "${");
		}

		// replace variables in instance name
		Map<String, String> map = VariablesHelper
				.fillVariablesMap(processInstance);
		// Placeholders are resolved against the context variables and the map built from the
		// process instance.
		String strNewName = VariablesHelper.replaceVariablesFromProperties(
				instanceName, contextPI, map);

		// set new instance name
		if (keepInstanceName) {
			// Old name stays as a prefix: "Order" and "42" give "Order - 42"; a null old name
			// gives "null - 42".
			processInstance.setName(pInstanceName + " - " + strNewName);
		} else {
			processInstance.setName(strNewName);
		}

		// write this in variable if set
		if (StringUtils.isNotBlank(writeNameInVariable)) {
			// Stores only the substituted part, without the old-name prefix. A blank or unset
			// variable name skips this step.
			executionContext.setVariable(writeNameInVariable, strNewName);
		}
	}

	// END ActionHandler methods

	// START getters/setters
	public String getWriteNameInVariable() {
		return writeNameInVariable;
	}

	public void setWriteNameInVariable(String writeNameInVariable) {
		this.writeNameInVariable = writeNameInVariable;
	}

	/**
	 * @return the rename
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * @param rename
	 *            the rename to set
	 */
	public void setInstanceName(String rename) {
		this.instanceName = rename;
	}

}
