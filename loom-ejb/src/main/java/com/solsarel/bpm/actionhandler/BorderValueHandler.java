/*
 * Picks a decision for a process variable from a list of numeric borders and stores it in another
 * variable. The variable's string value is parsed as a float and checked against each "operator
 * value decision" entry in order; an empty string is stored when no entry matches.
 */
package com.solsarel.bpm.actionhandler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class BorderValueHandler implements ActionHandler {
	
	private static final long serialVersionUID = 1L;
	
	private String variableName;

	private String borders;
	
	private String decisionName;
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		String value = (String) executionContext.getContextInstance().getVariable(variableName);
		Float value2 = Float.parseFloat(value);
		// Entries are separated by "?" and their three parts by single spaces, e.g. "&gt; 10
		// high?&lt;= 5 low".
		String[] splitBoarders = borders.split("\\?");
		String decission = "";
		for(String boarder : splitBoarders) {
			String boarderCalc = boarder.split(" ")[0];
			Float boarderVal = Float.parseFloat(boarder.split(" ")[1]);
			String dec = boarder.split(" ")[2];
			// A less-than or equal match stops the loop, while a greater-than match is kept but
			// can be replaced by a later entry; with value 12 and the example above, "high" is
			// chosen.
			int check = value2.compareTo(boarderVal);
			if(check < 0) {
				if(boarderCalc.equals("&lt;") || boarderCalc.equals("&lt;=") || boarderCalc.equals("LT")|| boarderCalc.equals("LTEQUALS")) {
					decission = dec;
					break;
				}
			}
			else if(check > 0) {
				if(boarderCalc.equals("&gt;") || boarderCalc.equals("&gt;=") || boarderCalc.equals("GT")|| boarderCalc.equals("GTEQUALS")) {
					decission = dec;
				}
			}
			else if (check == 0) {
				if(boarderCalc.equals("&gt;=") || boarderCalc.equals("&lt;=") || boarderCalc.equals("GTEQUALS")|| boarderCalc.equals("LTEQUALS")) {
					decission = dec;
					break;			
				}
			}
		}
		executionContext.getContextInstance().setVariable(decisionName, decission);
	}
}
