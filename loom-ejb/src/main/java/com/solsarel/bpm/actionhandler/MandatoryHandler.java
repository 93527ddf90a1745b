/*
 * Rejects a process step when any listed process variable is blank or set to false (any case),
 * throwing a GenericException whose label parameter joins the missing fields' labels with
 * semicolons. execute splits mandatoryFields on commas or semicolons and passes each name to
 * checkNecessaryField, which appends to the shared labelsException. When repeatCounter names a
 * variable, each field is checked as an indexed series instead.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.util.JNDIHelper;

import javax.naming.Context;
import javax.xml.bind.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This <code>MandatoryHandler</code> class provides the field validation for jbpm-Process
 */
public class MandatoryHandler implements ActionHandler
{

	private static final long serialVersionUID = 641456879727617814L;
	private String mandatoryFields;
	private String repeatCounter = null;

	GenericException ge;
	/**
	 * Collects labels during one execute call; it is reset at the start because the handler
	 * instance keeps it between runs.
	 */
	String labelsException = "";

	@Override
	public void execute(ExecutionContext executionContext) throws Exception
	{
		labelsException = "";
		// With no configured fields there is nothing to check, so the step passes.
		if (mandatoryFields == null || "".equals(mandatoryFields))
			return;

		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		ProcessVariableManager variableManager = JNDIHelper.getJNDIObject(ProcessVariableManager.class,jndiContext);

		Long processInstanceId = executionContext.getProcessInstance().getId();
		variableManager.getProcessVariablesByProcessInstance(processInstanceId);

		String strVarName;

		for (String arfield : mandatoryFields.split(",|;"))
		{
			strVarName = arfield;
			checkNecessaryField(executionContext, strVarName);
		}

		if (!labelsException.isEmpty())
		{
			GenericException ge = new GenericException("mandatoryException");
			ge.addParameter("label", labelsException);
			throw ge;
		}
	}

	private void checkNecessaryField(ExecutionContext executionContext,
			String strVarName) throws ValidationException
	{
		// Variables are read as Strings; a value of another type fails the cast.
		String value = (String) executionContext.getVariable(strVarName);
		if (this.repeatCounter != null)
		{
			String strCount = (String) executionContext.getVariable(repeatCounter);
			int count;
			try
			{
				// Integer.parseInt also throws for a null counter, so an unset counter ends up as
				// IllegalArgumentException as well.
				count = Integer.parseInt(strCount);
			} catch (RuntimeException e)
			{
				throw new IllegalArgumentException("Illegal value in repeat counter: " + strCount, e);
			}

			// Example: counter 2 and field amount checks amount[0] and amount[1]; a counter of 0
			// or less checks nothing.
			for (int i = 0; i < count; i++)
			{

				
				value = (String) executionContext.getVariable(strVarName + "[" + i + "]");
				
				if ((StringUtils.isBlank(value)) || ("false".equalsIgnoreCase(value)))
				{

					// The label falls back from the indexed variable's label to the base
					// variable's label, then to the indexed name itself.
					String label = executionContext.getVariableLabel(strVarName + "[" + i + "]");
					if (StringUtils.isBlank(label))
					{
						label = executionContext.getVariableLabel(strVarName);
					}
					if (StringUtils.isBlank(label))
					{
						label = strVarName + "[" + i + "]";
					}
					labelsException = labelsException.isEmpty() ? labelsException
							.concat(label)
							: labelsException.concat(";" + label);
				}
				
			}
		}
		else if ((StringUtils.isBlank(value))
				|| ("false".equalsIgnoreCase(value)))
		{
			String label = executionContext.getVariableLabel(strVarName);
			if (StringUtils.isBlank(label))
			{
				label = strVarName;
			}
			labelsException = labelsException.isEmpty() ? labelsException
					.concat(label)
					: labelsException.concat(";" + label);
		}
	}

	/**
	 * @return the mandatoryFields
	 */
	public String getMandatoryFields()
	{
		return mandatoryFields;
	}

	/**
	 * @param mandatoryFields the mandatoryFields to set
	 */
	public void setMandatoryFields(String mandatoryFields)
	{
		this.mandatoryFields = mandatoryFields;
	}

	/**
	 * @return the repeatCounter
	 */
	public String getRepeatCounter()
	{
		return repeatCounter;
	}

	/**
	 * @param repeatCounter the repeatCounter to set
	 */
	public void setRepeatCounter(String repeatCounter)
	{
		this.repeatCounter = repeatCounter;
	}
}
