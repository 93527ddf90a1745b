/*
 * Stores a square boolean table that says whether one node can be reached from another.
 * createMatrix sizes the table, and addMatrixRow then fills it row by row. setIdToIndexMap links
 * node ids to row and column positions. isNodeAppriachibleFromNode reads the cell at the
 * from-node's row and the target node's column.
 */
package org.jbpm.graph.def.matrix;

import java.io.Serializable;
import java.util.Map;

public class ProcessDefinitionApproachibilityMatrix implements Serializable {
	
	private boolean[][] matrix = null;
	
	private Map<Long,Integer> idToIndexMap;	
	
	
	public int getDimension(){
		return matrix != null ? matrix.length : 0 ;		
	}
	
	public boolean isNodeAppriachibleFromNode (Long nodeId, Long nodeFromId){
		// If either id is absent from the map, the answer is true rather than a lookup failure.
		if(idToIndexMap.get(nodeFromId) == null || idToIndexMap.get(nodeId)==null) return true;
		int fromRowIndex = idToIndexMap.get(nodeFromId).intValue();
		int columnNodeIndex = idToIndexMap.get(nodeId).intValue();
		return matrix[fromRowIndex][columnNodeIndex];
	}
	
	public void addMatrixRow(boolean[] row, int index){
		// The dimension comes from the table built by createMatrix, so that call must come first
		// for rows of nonzero length.
		int dimension = getDimension();
		if(row == null || dimension != row.length) throw new IllegalArgumentException("Matrix row must have length " + dimension);
		if(index > dimension) throw new IllegalArgumentException("Row index greater then size of matrix");
		// A fresh array is filled element by element, so later changes to the caller's array do
		// not reach the table.
		matrix[index] = new boolean[dimension];
		boolean[] matrixRow = matrix[index];
		for(int i = 0; i < matrixRow.length; i++){
			matrixRow[i] = row[i];
		}						
	}
	
	public void createMatrix(int dimesion){
		matrix = new boolean[dimesion][dimesion];
	}
	
	public void setIdToIndexMap(Map<Long,Integer> idToIndexMap){
		this.idToIndexMap = idToIndexMap;
	}

}
