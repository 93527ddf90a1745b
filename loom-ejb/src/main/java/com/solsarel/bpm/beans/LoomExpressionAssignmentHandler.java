/*
 * Adds no methods; only tags a jBPM AssignmentHandler as this kind.
 */
package com.solsarel.bpm.beans;

import org.jbpm.taskmgmt.def.AssignmentHandler;

public interface LoomExpressionAssignmentHandler extends AssignmentHandler {

}
