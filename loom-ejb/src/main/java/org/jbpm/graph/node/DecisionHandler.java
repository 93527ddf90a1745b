package org.jbpm.graph.node;

import java.io.Serializable;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * picks the name of the leaving transition of a decision.
 */
public interface DecisionHandler extends Serializable {

	String decide(ExecutionContext executionContext) throws Exception;
}
