/*
 * Runs exactly as RunSqlScriptHandler, adding no behaviour of its own.
 */
package com.solsarel.bpm.actionhandler;

public class InsertRowToExternalTableActionHandler extends RunSqlScriptHandler {
	
}
