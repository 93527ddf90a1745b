/*
 * Requires a non-blank process instance description and throws GenericException
 * msgCheckRequiredDescription otherwise; when a variable is configured, it copies the description
 * into it.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.util.VariablesHelper;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class MandatoryInstanceDescriptionHandler implements ActionHandler
{

	private static final long serialVersionUID = 6060517086180183297L;

	private String variable;
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception
	{
		String description = executionContext.getProcessInstance().getDescription();
		if (StringUtils.isBlank(description))
		{
			throw new GenericException("msgCheckRequiredDescription");
		}
		else
		{
			// The configured name first goes through
			// VariablesHelper.replaceVariablesFromProperties; a blank result means no variable is
			// written.
			String variableName = VariablesHelper.replaceVariablesFromProperties(this.variable, executionContext);
			if (!StringUtils.isBlank(variableName))
			{
				executionContext.getContextInstance().setVariable(variableName, description);	
			}
		}
	}
}
