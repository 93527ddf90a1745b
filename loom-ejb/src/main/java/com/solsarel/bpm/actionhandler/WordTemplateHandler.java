/*
 * Supplies the repeat logic for a Word template handler: indexed properties in wsVariables, such
 * as token1 and token2, set how many repeats there are and which values each repeat sees.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.util.webservice.WSEntity;

public class WordTemplateHandler extends BaseWordTemplateHandler {

	@Override
	protected int calculateCounter() {
		int count = 0;
		for (String strToken : getListOfTokens()) {
			int countTmp = 0;
			String strResult = "";
			// Probes token1, token2 and so on until one is blank. With pos1 and pos2 set, countTmp
			// stops at 3, so count becomes 3.
			do {
				countTmp++;
				strResult = wsVariables.getPropertyStringValue(strToken
						+ (countTmp));
				if (countTmp > count)
					count = countTmp;
			} while (strResult != null && strResult.trim().length() > 0);
		}
		return count;
	}

	@Override
	protected WSEntity calculateWsVariablesForRepeat(int index) {
		WSEntity wsVariables2 = new WSEntity();
		for (String token : getListOfTokens()) {
			// For each token, uses the indexed value when it is non-blank, and otherwise the
			// unindexed one.
			if (wsVariables.getPropertyStringValue(token + (index)) != null
					&& wsVariables.getPropertyStringValue(token + (index))
							.trim().length() > 0)
				wsVariables2.addPropertie(token, wsVariables
						.getPropertyStringValue(token + (index)));
			else
				wsVariables2.addPropertie(token, wsVariables
						.getPropertyStringValue(token));

		}
		return wsVariables2;
	}

	@Override
	protected int getLoopStartValue() {
		return 1;
	}

}
