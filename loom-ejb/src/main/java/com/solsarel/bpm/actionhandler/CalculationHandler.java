package com.solsarel.bpm.actionhandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Der CalculationHandler rechnet einen in einer Variable gespeicherten Wert.
 */
public class CalculationHandler implements ActionHandler{

	private Log logger = LogFactory.getLog(this.getClass());
	private static final long serialVersionUID = -4939163713996289009L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance contextPI= processInstance.getContextInstance();
		String strOperator = this.operator;
		// Long.valueOf throws on a missing or non-numeric value, so lBase and lModificator are
		// never null by the time of the check below.
		Long lBase = Long.valueOf((String) contextPI.getVariable(this.base));
		Long lModificator = Long.valueOf(this.modificator);


		if (strOperator != null && lBase != null && lModificator != null) {
			Long lResult = 0L;
			if (strOperator.equals("+")){
				lResult = lBase + lModificator;
			}else if(strOperator.equals("-")){
				lResult = lBase - lModificator;
			}else if(strOperator.equals("*")){
				lResult = lBase * lModificator;
			}else if(strOperator.equals("/")){
				// Division by zero with "/" or "mod" throws ArithmeticException; division
				// truncates, so 7 / 2 gives 3.
				lResult = lBase / lModificator;
			}else if(strOperator.equals("mod")){
				lResult = lBase % lModificator;
			}else if(strOperator.equals("potenz")){
				// The result goes through a double, so large powers are inexact or capped at
				// Long.MAX_VALUE, e.g. 2 potenz 3 gives 8.
				lResult = (long) Math.pow(lBase, lModificator);
			}else{
				logger.warn("unsupported operator: " + strOperator);
				return;
			}

			// the result is stored back as a string
			contextPI.setVariable(this.base, lResult.toString());
		} else {
			logger.warn("some needed fields are missing");
		}
	}

	private String base;

	/**
	 * @return the base
	 */
	public String getBase() {
		return this.base;
	}

	/**
	 * the name of the variable holding the base value
	 *
	 * @param base the base to set
	 */
	public void setBase(String base) {
		this.base = base;
	}

	private String operator;

	/**
	 * @return the operator
	 */
	public String getOperator() {
		return this.operator;
	}

	/**
	 * Currently supported operators: +,-,*,/,potenz,mod
	 *
	 * @param operator the operator to set
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	private String modificator;

	/**
	 * @return the modificator
	 */
	public String getModificator() {
		return this.modificator;
	}

	/**
	 * a whole number
	 *
	 * @param modificator the modificator to set
	 */
	public void setModificator(String modificator) {
		this.modificator = modificator;
	}

}
