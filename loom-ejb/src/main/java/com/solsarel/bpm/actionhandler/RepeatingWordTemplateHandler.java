/*
 * Supplies the repeat-specific steps of a Word template handler. It reads how many repetitions to
 * produce from a process variable and builds, for each index, a variable set that prefers indexed
 * values such as name[2] over the plain name. It can also merge the results into one PDF. The
 * merge step expands #{name} placeholders in the configured document name, can append a
 * per-template version counter kept in the process context, and replaces characters outside
 * letters, digits, hyphen and underscore. It then passes that name and a variable-expanded file
 * prefix to the document manager.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.util.formating.WordHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This Handler supports MA counter feature to create one word document for each
 * entry in an mwsentity.
 */
public class RepeatingWordTemplateHandler extends BaseWordTemplateHandler {

	private Boolean merge = false;

	private String mergeDocumentName;

	/**
	 * Name of the process variable that holds the repetition count as a string.
	 */
	private String repeatCounter = "repeatMACounter";

	private boolean countCreatedDocuments = false;

	/**
	 * Prefix of the context variable that stores the version counter; the full variable name also
	 * contains the template and the process instance id.
	 */
	private String countVersionDocument = "countVersionDocument";

	private boolean addTimestampToDescription = false;

	@Override
	protected int calculateCounter() {
		Integer intMaxCount = 0;

		// The value must be stored as a String because this cast sits outside the try block.
		String strCounterGottempValue = (String) processInstance
				.getContextInstance().getVariable(repeatCounter);
		// A missing or non-numeric count is caught and leaves 0, e.g. "3" gives 3 and "x" gives 0.
		try {
			Integer.valueOf(strCounterGottempValue);
			intMaxCount = Integer.valueOf(strCounterGottempValue);
		} catch (Exception e) {
			// nothing ;)
		}

		return intMaxCount;
	}

	@Override
	protected WSEntity calculateWsVariablesForRepeat(int index) {
		WSEntity wsVariables2 = new WSEntity();
		// For each token a non-blank value under token[index] wins, otherwise the unindexed value
		// is copied. For example, with index 1, name[1]="B" gives name=B, while a blank name[1]
		// falls back to name.
		for (String token : getListOfTokens()) {
			if (wsVariables.getPropertyStringValue(token + "[" + index + "]") != null
					&& wsVariables.getPropertyStringValue(
							token + "[" + index + "]").trim().length() > 0) {
				wsVariables2.addPropertie(token, wsVariables
						.getPropertyStringValue(token + "[" + index + "]"));
			} else {
				wsVariables2.addPropertie(token, wsVariables
						.getPropertyStringValue(token));
			}
		}
		return wsVariables2;
	}

	@Override
	protected void merge() throws Exception {
		if (merge) {
			Map<String, String> nameVariables = new HashMap<String, String>();

			Map<String, String> translations = new HashMap<String, String>();

			// Keys are stored as regex-escaped #{name} patterns so that replaceNameVariables can
			// look them up in the same form and pass them straight to replaceAll.
			for (WSEntityProperty property : wsVariables.getProperties()) {
				nameVariables.put("\\#\\{" + property.getName() + "\\}",
						property.getValue());

			}
			String outputName = replaceNameVariables(mergeDocumentName,
					nameVariables);
			// The counter is appended without a separator, e.g. "Report" on the third counted
			// merge becomes "Report3".
			if (countCreatedDocuments) {
				outputName += incrementDocumentCount();
			}

			// remove forbidden chars from file name
			logger.info("original output name " + outputName);
			// For example, "Order 12/3" becomes "Order_12_3".
			outputName = outputName.replaceAll("[^A-Za-z0-9-_]", "_");
			logger.info("using regexed output name " + outputName);

			// ensure Dateiname
			String startPrefix = getFileNamePrefix();
			// translate variables
			Map<String, String> varMap = WordHelper
					.convertToVariablesMap(wsVariables);
			// The prefix gets its own variable replacement with an empty translation map, followed
			// by the helper's file-name cleanup.
			startPrefix = WordHelper.replaceVariablesInText(varMap,
					getInterpretNummbersAsBoolean(), startPrefix, false,
					interpretBooleanAsHuman, false, translations);
			startPrefix = WordHelper
					.replaceForbiddenSymbolsInFileName(startPrefix);
			// call document manager
			attachedPdf = documentManager.mergeInstancePdf(processInstance,
					getTemplateName(), startPrefix, outputName);

			// decide which document to open at the end:
			if (open) {
				// docToOpen is reassigned only when a merge ran and open is set.
				docToOpen = attachedPdf;
			}
		}

		// This runs whether or not a merge took place.
		if (addTimestampToDescription) {
			documentManager.addTimeStamp2Document(processInstance.getId());
		}
	}

	/**
	 * Expands each distinct #{token} in the name from the escaped-key map; tokens with no value or
	 * an empty value stay as written.
	 */
	private String replaceNameVariables(String strGot,
			Map<String, String> wsVariables) {
		List<String> tokens = getTokensInContent(strGot);
		for (String one : tokens) {
			// fill variables
			String key = "\\#\\{" + one + "\\}";
			String strVariableKey = wsVariables.get(key);
			if (strVariableKey != null && !strVariableKey.isEmpty()) {
				// Dollar signs are swapped for a marker before XML escaping and restored after the
				// replacement, so they end up as literal text in the name.
				strVariableKey = strVariableKey.replace("$", "VVVDSVVV");
				strVariableKey = StringEscapeUtils.escapeXml(strVariableKey);
				// orderNumber values are padded with trailing zeros to 13 characters and week
				// values with leading zeros to 2, e.g. "12345" becomes "1234500000000" and "7"
				// becomes "07".
				if (key.equals("\\#\\{orderNumber\\}")) {
					strVariableKey = fillNumbers(strVariableKey);
				}
				if (key.equals("\\#\\{week\\}")) {
					strVariableKey = fillNumbersFromStart(strVariableKey);
				}
				strGot = strGot.replaceAll(key, Matcher.quoteReplacement(strVariableKey));
				strGot = strGot.replace("VVVDSVVV", "$");
			}
		}

		return strGot;
	}

	/**
	 * Splits on #{ and keeps each piece up to its first }, skipping the text before the first
	 * marker and any duplicates, e.g. "A#{x}-#{y}#{x}" yields [x, y].
	 */
	private List<String> getTokensInContent(String strContent) {
		List<String> lTokens = new ArrayList<String>();
		// #{
		String[] arContent = strContent.split("\\#\\{");

		boolean firstToken = true;
		for (String strTokenSplit : arContent) {
			if (firstToken) {
				firstToken = false;
				continue;
			}
			String strToken = strTokenSplit.split("\\}")[0];
			if (!lTokens.contains(strToken)) {
				lTokens.add(strToken);
			}
		}
		return lTokens;
	}

	private String fillNumbers(String strGot) {
		String strOut = strGot;
		logger.info(strGot + "#" + strGot.length());
		// Adds one zero per recursive call until the length reaches 13; longer values are returned
		// unchanged.
		if (strGot.length() < 13) {
			strOut += "0";
			strOut = fillNumbers(strOut);
		}
		return strOut;
	}
	
	private String fillNumbersFromStart(String strGot) {
		String strOut = strGot;
		logger.info(strGot + "#" + strGot.length());
		// Prepends one zero per recursive call until the length reaches 2.
		if (strGot.length() < 2) {
			strOut = "0" + strOut;
			strOut = fillNumbersFromStart(strOut);
		}
		return strOut;
	}

	/**
	 * Reads the stored counter, treating a missing or non-numeric value as 0, then stores the
	 * incremented value as a String and returns it, so the first counted merge returns 1.
	 */
	private int incrementDocumentCount() {
		String variableName = countVersionDocument + getTemplate() + "#"
				+ processInstance.getId();
		Object variable = processInstance.getContextInstance().getVariable(
				variableName);
		int countVersionDocInt = 0;
		try {
			countVersionDocInt = Integer.parseInt((String) variable);
		} catch (Exception e) {
		}
		countVersionDocInt++;
		// The counter is written at root-token scope.
		processInstance.getContextInstance().setVariable(variableName,
				countVersionDocInt + "", processInstance.getRootToken());
		return countVersionDocInt;
	}

	public Boolean getMerge() {
		return merge;
	}

	public void setMerge(Boolean merge) {
		this.merge = merge;
	}

	/**
	 * @return the mergeDocumentName
	 */
	public String getMergeDocumentName() {
		return mergeDocumentName;
	}

	/**
	 * @param mergeDocumentName
	 *            the mergeDocumentName to set
	 */
	public void setMergeDocumentName(String mergeDocumentName) {
		this.mergeDocumentName = mergeDocumentName;
	}

	/**
	 * @return the repeatCounter
	 */
	public String getRepeatCounter() {
		return repeatCounter;
	}

	/**
	 * @param repeatCounter
	 *            the repeatCounter to set
	 */
	public void setRepeatCounter(String repeatCounter) {
		this.repeatCounter = repeatCounter;
	}

	public boolean isCountCreatedDocuments() {
		return countCreatedDocuments;
	}

	public void setCountCreatedDocuments(boolean countCreatedDocuments) {
		this.countCreatedDocuments = countCreatedDocuments;
	}

	public String getCountVersionDocument() {
		return countVersionDocument;
	}

	public void setCountVersionDocument(String countVersionDocument) {
		this.countVersionDocument = countVersionDocument;
	}

	public boolean isAddTimestampToDescription() {
		return addTimestampToDescription;
	}

	public void setAddTimestampToDescription(boolean addTimestampToDescription) {
		this.addTimestampToDescription = addTimestampToDescription;
	}

}
