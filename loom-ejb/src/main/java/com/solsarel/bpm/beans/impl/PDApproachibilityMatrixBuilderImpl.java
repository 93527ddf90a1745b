/*
 * Works out which nodes of a process definition can reach which others and stores the result on
 * the definition. Nodes are loaded in sorted order, and each node id is mapped to its list index,
 * which becomes its row and column. Direct transitions fill an adjacency matrix, and Warshall's
 * transitive closure turns that matrix into reachability. The rows are then copied into a
 * ProcessDefinitionApproachibilityMatrix that is set on the definition.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.PDApproachibilityMatrixBuilder;
import com.solsarel.bpm.beans.ProcessDefinitionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.def.matrix.ProcessDefinitionApproachibilityMatrix;

@Stateless
@SecurityDomain("loom")
public class PDApproachibilityMatrixBuilderImpl implements PDApproachibilityMatrixBuilder {

    @EJB
    private ProcessDefinitionManager processDefinitionManager;

    @EJB
    private NodeManager              nodeManager;

    @Override
    public void buildMatrixForProcessDefinition(long processDefinitionId) {

        ProcessDefinition pd = processDefinitionManager.findProcessDefinitionByID(processDefinitionId);
        ProcessDefinitionApproachibilityMatrix result = new ProcessDefinitionApproachibilityMatrix();
        List<Node> nodesList = nodeManager.findSortedNodeListByProcessDefinitionID(processDefinitionId);

        // Build Map
        Map<Long, Integer> idsToPosMap = createIdsToPositionsMap(nodesList);
        // The matrix is sized to the node count and given the id-to-index map before any rows are
        // added.
        result.createMatrix(nodesList.size());
        result.setIdToIndexMap(idsToPosMap);

        // Build contiguity matrix
        boolean[][] contiguityMatrix = buildContiguityMatrix(nodesList, idsToPosMap);

        // Build approachibility matrix
        boolean[][] approachibilityMatrix = buildApproachibilityMatrix(contiguityMatrix);

        for (int i = 0; i < approachibilityMatrix.length; i++) {
            result.addMatrixRow(approachibilityMatrix[i], i);
        }

        // Update result into PD
        pd.setApproachibilityMatrix(result);

    }

    private Map<Long, Integer> createIdsToPositionsMap(List<Node> nodeList) {
        Map<Long, Integer> result = new HashMap<Long, Integer>(nodeList.size());
        Node node;
        for (int i = 0; i < nodeList.size(); i++) {
            node = nodeList.get(i);
            result.put(node.getId(), i);
        }

        return result;
    }

    private boolean[][] buildContiguityMatrix(List<Node> nodesList, Map<Long, Integer> idsToPosMap) {
        int dimension = nodesList.size();
        boolean[][] matrix = new boolean[dimension][dimension];
        boolean[] row;
        Node node;
        Node nodeTo;
        int nodeToPos;

        for (int i = 0; i < dimension; i++) {
            row = matrix[i];
            node = nodesList.get(i);

            for (Transition transition : node.getLeavingTransitions()) {
                nodeTo = transition.getTo();
                // Every transition target must be one of the listed nodes; an id missing from the
                // map yields null, and unboxing it throws NullPointerException.
                nodeToPos = idsToPosMap.get(nodeTo.getId());
                row[nodeToPos] = true;
            }
        }

        return matrix;
    }

    private boolean[][] buildApproachibilityMatrix(boolean[][] contiguityMatrix) {
        // Arrays.copyOf copies only the outer array, so both arrays share the same row arrays and
        // the closure also updates the contiguity matrix in place.
        boolean[][] matrix = Arrays.copyOf(contiguityMatrix, contiguityMatrix.length);

        int dimension = contiguityMatrix.length;
        // Warshall's order needs k outermost: after pass k, i reaches j when a path exists through
        // intermediate nodes 0..k. For example, with A→B and B→C, pass k=B sets A→C. A diagonal
        // cell is true only for a node on a cycle or with a self-loop.
        for (int k = 0; k < dimension; k++) {
            for (int i = 0; i < dimension; i++) {
                for (int j = 0; j < dimension; j++) {
                    matrix[i][j] = matrix[i][j] || (matrix[i][k] && matrix[k][j]);
                }
            }
        }

        return matrix;
    }

}
