package com.solsarel.util;

/**
 * Helper for expressions that hold a process variable name in curly braces.
 */
public class VariableExpressionHelper {

	/**
	 * Extracts the variable name between the curly braces of an expression
	 * like ${name}.
	 * 
	 * @param strExpression The expression holding the variable name.
	 * @return The variable name, or null if the expression is null
	 */
	public static final String getProcessVariableNameFromExpression(String strExpression) {
		if (strExpression != null) {
			// Input without "{" throws ArrayIndexOutOfBoundsException; "${name}" yields "name".
			strExpression = strExpression.split("\\{")[1];
			strExpression = strExpression.split("\\}")[0];
		}
		
		return strExpression;
	}
}
