package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.util.webservice.WSEntity;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * Word template handler with the ability to loop over multi-row variables.
 * <p>
 * <b>calculateWsVariablesForRepeat</b> gets an index and generates the WSEntity for this index,
 * taking the multi-row value where present and the plain value otherwise.
 * <p>
 * With <b>calculateCounter</b> the number of loops is calculated from the multi-row variables.
 * <p>
 * Multi-row variables are identified by the configured "multi-row-identifier" prefix.
 * 
 */
public class ExtendedWordTemplateHandler extends BaseWordTemplateHandler {

	private String strMultiIdent;/* Identifier of a nmulti field */


	@Override
	protected void init(ExecutionContext executionContext) throws Exception {
		super.init(executionContext);
		strMultiIdent = DefaultConfiguration.getPropertyValue("multi-row-identifier");

	}

	@Override
	protected int calculateCounter(){
		//Look after max counter of multivariables:
		int count = 0;
		for (String strToken :  getListOfTokens()) {
			int countTmp = 0;
			String strResult;
			// Index 0 reads the plain token, or prefix+1+token when the plain token is blank; after
			// that prefix+2+token, prefix+3+token and so on are read.
			do {
				if(countTmp == 0) {
					strResult = wsVariables.getPropertyStringValue(strToken);
					if(strResult == null || strResult.trim().length() == 0)
						strResult = wsVariables.getPropertyStringValue(strMultiIdent + 1 + strToken);
					countTmp++;
				}
				else 
					strResult = wsVariables.getPropertyStringValue(strMultiIdent+ ++countTmp + strToken);
				
				// count ends as the largest index reached, including the first empty one, for
				// every token.
				if(countTmp > count)
					count = countTmp; 
			} while(strResult != null && strResult.trim().length() > 0); 
		}
		return count;
	}

	@Override
	protected WSEntity calculateWsVariablesForRepeat(int index) {
		
		WSEntity wsVariables2 = new WSEntity();
		//Variables ersetzen - zuerst multivariables:
		for (String token : getListOfTokens()) {
			// The prefixed value for this index wins when it is non-blank; otherwise the plain
			// value of the token is used.
			if (wsVariables.getPropertyStringValue(strMultiIdent + index + token) != null && wsVariables.getPropertyStringValue(strMultiIdent + index + token).trim().length() > 0)
				wsVariables2.addPropertie(token, wsVariables.getPropertyStringValue(strMultiIdent + index + token));
			else
				wsVariables2.addPropertie(token, wsVariables.getPropertyStringValue(token));
		}
		
		return wsVariables2; 
	}


	// loop indices start at 1
	@Override
	protected int getLoopStartValue() {
		// Loops start at 1, matching the prefixed variable numbering.
		return 1;
	}
	
	@Override
	protected String getPersistedWordDocumentName(String documentName) {
		return documentName;
	}
	
	
	//Getter and Setter of strMultiIdent
	public String getStrMultiIdent() {
		return strMultiIdent;
	}

	public void setStrMultiIdent(String strMultiIdent) {
		this.strMultiIdent = strMultiIdent;
	}
	
	

}
