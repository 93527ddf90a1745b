/*
 * Picks the best-matching row of a named rule matrix for the current process and writes that row's
 * result values into process variables. execute asks MatrixManager for the highest-rated row using
 * the value and result mappings, loads the matrix, and turns columnResultMapping into a
 * column-to-variable map via buildKeyValueMap. writeResultVariables then stores each mapped result
 * column, and getResultVariables pairs row variables with columns by position.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.identity.entities.Identity;
import com.solsarel.rulesmatrix.beans.MatrixManager;
import com.solsarel.rulesmatrix.entities.Matrix;
import com.solsarel.rulesmatrix.entities.MatrixColumn;
import com.solsarel.rulesmatrix.entities.MatrixRow;
import com.solsarel.rulesmatrix.entities.MatrixVariable;
import com.solsarel.util.JNDIHelper;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Provides the MatrixHandler with change- and result-features for jbpm-Process
 * 
 */
public class MatrixHandler implements ActionHandler
{
	private static final long serialVersionUID = -5239995738125559885L;

	private MatrixManager matrixManager;
	private String matrixName;
	private String columnValueMapping;
	private String columnResultMapping;
	/**
	 * Only forwarded to findMaxMatchRatingRow; this class does not read it itself.
	 */
	private boolean breakIfNoMatch = true;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception
	{
		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		matrixManager = JNDIHelper.getJNDIObject(MatrixManager.class,
				jndiContext);

		MatrixRow row = matrixManager.findMaxMatchRatingRow(this.matrixName,	this.columnValueMapping, this.columnResultMapping, executionContext, this.breakIfNoMatch);
		Matrix matrix = matrixManager.getOneByName(this.matrixName);
		Map<String, String> columnResultMap = matrixManager.buildKeyValueMap(this.columnResultMapping);
		writeResultVariables(matrix, row, columnResultMap, executionContext);
	}

	private void writeResultVariables(Matrix matrix, MatrixRow row,
			Map<String, String> columnResultMap, ExecutionContext executionContext)
	{
		// A null row writes nothing, so existing variables keep their values.
		if (row != null)
		{
			Map<MatrixColumn, Object> resultVariables = getResultVariables(matrix, row);
			for (MatrixColumn column : resultVariables.keySet())
			{
				if (columnResultMap.containsKey(column.getName()))
				{
					String resultName = columnResultMap.get(column.getName());
					Object resultValue = resultVariables.get(column);
					// Identities are stored by id; every value goes through String.valueOf, so a
					// null value becomes the text null.
					if (resultValue instanceof Identity)
					{
						resultValue = ((Identity)resultValue).getId();
					}
					executionContext.getContextInstance().setVariable(resultName, String.valueOf(resultValue));
				}

			}
		}
	}

	private Map<MatrixColumn, Object> getResultVariables(Matrix matrix, MatrixRow row)
	{
		Map<MatrixColumn, Object> result = new HashMap<MatrixColumn, Object>();
		// Expects the row's variables to line up with the matrix columns by index; only columns
		// whose variable type is a result are returned.
		for (int c=0; c<matrix.getColumns().size(); c++)
		{
			MatrixVariable variable = row.getVariablesList().get(c);
			if (variable.getType().isResult())
			{
				MatrixColumn column = matrix.getColumns().get(c);
				Object resultValue = matrixManager.getVariableValue(row.getVariablesList().get(c));
				result.put(column, resultValue);
			}
		}

		return result;
	}
}
