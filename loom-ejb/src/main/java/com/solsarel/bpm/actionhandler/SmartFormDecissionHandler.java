/*
 * Adds nothing to VariableDecisionHandler and inherits all of its behaviour.
 */
package com.solsarel.bpm.actionhandler;

public class SmartFormDecissionHandler extends VariableDecisionHandler {
}
