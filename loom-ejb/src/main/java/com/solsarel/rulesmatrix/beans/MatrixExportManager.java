package com.solsarel.rulesmatrix.beans;

import com.solsarel.identity.entities.Client;
import com.solsarel.rulesmatrix.entities.Matrix;
import com.solsarel.rulesmatrix.entities.MatrixRow;

import java.util.List;

public interface MatrixExportManager {
    /**
     * Exports a matrix to a csv file
     * 
     * @param mName
     *            the matrix' name
     * @return the path of the file the matrix was exported to
     */
    public String exportMatrix(String mName, String encodingMode);

    /**
     * Imports a matrix from a csv file
     * 
     * @param filePath
     * @param mName
     * @return ok when successful or an error message in case of a problem
     */
    public String importMatrix(String filePath, String mName, long groupId, String encodingMode);

    /**
     * Imports one CSV data row as a row at the given position, reading the first numberOfColumns
     * cells against the matrix columns in order.
     */
    public MatrixRow importMatrixRow(Matrix matrix, List<String> csvRow, int positionInMatrix,
	    int numberOfColumns, Client currentClient);

    /**
     * Creates and stores the matrix and its columns from the header row of the given table; row 0
     * must hold the column definitions.
     */
    public Matrix importMatrixAndColumns(Long groupId, String mName, List<List<String>> table,
	    Client currentClient);

}
