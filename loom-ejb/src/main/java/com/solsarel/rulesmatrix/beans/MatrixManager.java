/*
 * Declares the local business contract for rules matrices: lookup of matrices and rows, creating,
 * editing and removing matrices and rows from packed strings, reordering rows, reading and writing
 * typed variable values, and finding the row that best matches given column values. The interface
 * itself holds only the two shared delimiter constants. Callers reach an implementation by
 * injection, as MatrixExportManagerImpl does for createVariable.
 */
package com.solsarel.rulesmatrix.beans;

import com.solsarel.identity.entities.Group;
import com.solsarel.rulesmatrix.entities.Matrix;
import com.solsarel.rulesmatrix.entities.MatrixColumn;
import com.solsarel.rulesmatrix.entities.MatrixColumnType;
import com.solsarel.rulesmatrix.entities.MatrixRow;
import com.solsarel.rulesmatrix.entities.MatrixVariable;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

import org.jbpm.graph.exe.ExecutionContext;

@Local
public interface MatrixManager {

    /**
     * As an interface field it is implicitly public, static and final, so every implementor and
     * caller sees the same value.
     */
    static final String SEPERATOR = "~%~";

    static final String SEPERATOR_INNER = "~\u00A7~";

    public List<Matrix> getAll();

    public Matrix getOne(long matrixId);

    public Matrix getOneByName(String matrixName);

    public Group testName(String matrixName);

    public Matrix createMatrix(long ownerId, String matrixName, String columnNamesString,
	    String columnTypesString, String columnWildcardsString);

    public Matrix editMatrix(long matrixId, long ownerId, String matrixName,
	    String columnMappingsString, String deleteColumnsString, String columnWildcardsString);

    public void removeMatrix(long matrixId);

    public MatrixRow createRow(long matrixId, String columnValuesString, long position);

    public MatrixRow editRow(long rowId, String columnValuesString, long position);

    public void removeRow(long rowId);

    public List<MatrixColumnType> getAllTypes();

    public Object getVariableValue(Object variable);

    public void setVariableValue(Object variable, String value);

    public void setVariableType(Object variable, MatrixColumnType type);

    public Object parseValue(MatrixColumnType type, String value);

    public List<Long> idsStrToLongArray(String idString);

    public List<String> strToStringArray(String string, String seperator);

    public void moveRowUp(long rowId);

    public void moveRowDown(long rowId);

    public void moveRowDnD(long matrixId, long oldPosNatural, long newPosNatural);

    public long initVariablesPosition(long matrixId);

    public List<MatrixRow> getFilteredRows(long matrixId);

    public MatrixRow findMaxMatchRatingRow(String matrixName, String columnValuesString,
	    String columnExcludeString, ExecutionContext context, boolean exceptionOnNoMatch);

    public long findMaxMatchRatingRowId(String matrixName, String columnValuesString,
	    String columnExcludeString);

    public Map<String, String> buildKeyValueMap(String keyValues);

    /**
     * The CSV import calls this once per cell: with null for an empty cell, and for identity and
     * group columns with the found entity's id as a decimal string.
     */
    public MatrixVariable createVariable(MatrixColumn col, String value);
}
