/*
 * Exposes the inherited VariableDecisionHandler behaviour as a jBPM DecisionHandler and adds
 * nothing else.
 */
package com.solsarel.bpm.actionhandler;

import org.jbpm.graph.node.DecisionHandler;

public class PredefinedDecisionHandler extends VariableDecisionHandler implements DecisionHandler {
	private static final long serialVersionUID = 1291237879384037523L;
}
