/*
 * Builds an XML document from the process instance's variables and writes it as UTF-8 to
 * xmlPath/fileName. execute first resolves placeholders in every configured field and writes each
 * result back. It then returns early when the file exists and overwriting is off; otherwise it
 * calls writeVariablesToList. That method skips excluded names, applies renames from
 * getRenameMapping, and wraps each value in CDATA using one of two line formats.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.util.VariablesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Writes the variables of the process instance to an XML file.
 */
@SuppressWarnings("unchecked")
public class CreateXMLByProcessVariableActionHandler implements ActionHandler {

	private static final long serialVersionUID = -271496120538123056L;
	private static final String XML_VERSION_LINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * "normal" format: each variable becomes a variable element with key and value children.
	 */
	private static final String XML_FORMAT_1 = "<variable><key>%s</key><value><![CDATA[%s]]></value></variable>";
	/**
	 * Any other format uses the variable name as the element name for both tags, so names must be
	 * valid XML element names.
	 */
	private static final String XML_FORMAT_2 = "<%s><![CDATA[%s]]></%s>";
	private String xmlPath;
	private String fileName;
	/**
	 * Comma-separated old:new pairs, for example "a:b,c:d", parsed by getRenameMapping.
	 */
	private String renameVariables;
	/**
	 * Comma-separated variable names left out of the output.
	 */
	private String excludedVariables;
	private String xmlFormat = "normal"; // <variable><key>foo</key><value>dummy</value></variable> 

	private String root = "processInstance";

	private String includedVariables = "none";

	// Is the created file allowed to overwrite an existing file or not
	private boolean overwriteExisting = false;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		ContextInstance ci = executionContext.getContextInstance();

		Map<String, String> vm = VariablesHelper.fillVariablesMap(executionContext);
		// Each resolved value replaces the field value, so placeholders are gone after the first
		// run.
		root = VariablesHelper.replaceVariablesFromProperties(root, ci, vm);
		xmlPath = VariablesHelper.replaceVariablesFromProperties(xmlPath, ci, vm);
		fileName = VariablesHelper.replaceVariablesFromProperties(fileName, ci, vm);
 
		xmlFormat = VariablesHelper.replaceVariablesFromProperties(xmlFormat, ci, vm);
		renameVariables = VariablesHelper.replaceVariablesFromProperties(renameVariables, ci, vm);
		excludedVariables = VariablesHelper.replaceVariablesFromProperties(excludedVariables, ci, vm);

		includedVariables = VariablesHelper.replaceVariablesFromProperties(includedVariables, ci, vm);

		File xmlOutput = new File(xmlPath, fileName);

		// An existing file with overwriting disabled makes the action return without writing
		// anything.
		if (xmlOutput.exists() && !overwriteExisting) {
			return;
		}

		FileUtils.writeLines(xmlOutput, "UTF-8", writeVariablesToList(ci));
	}

	/**
	 * Iterates through all variables of the process instance and creates xml lines
	 */
	private List<String> writeVariablesToList(ContextInstance ci) {
		Map<String, Object> variables = ci.getVariables();
		Map<String, String> renameMapping = getRenameMapping();

		// Only the exact value "normal" selects the key/value layout; anything else selects the
		// element-per-variable layout.
		String format = xmlFormat.equals("normal") ? XML_FORMAT_1 : XML_FORMAT_2;

		// defaultString turns a null setting into "", which split turns into an empty list, so
		// nothing is excluded.
		List<String> excluded = Arrays.asList(StringUtils.split(StringUtils.defaultString(excludedVariables) , ","));

		List<String> lines = new ArrayList<String>();
		lines.add(XML_VERSION_LINE);
		lines.add("<"+root+">");

		for (String key : variables.keySet()) {
			String var = key;

			// Exclusion is checked against the original name, before any rename.
			if (excluded.contains(key)){
				continue;
			}

			if (renameMapping.containsKey(key)) {
				var = renameMapping.get(key);
			}
			// Every value must be a String or null; trimToEmpty turns null into "".
			String val = (String) variables.get(key);
			// a "]]>" inside the value would end the CDATA section early, so it is split
			String cdata = StringUtils.replace(StringUtils.trimToEmpty(val), "]]>", "]]]]><![CDATA[>");
			// XML_FORMAT_1 uses only two of the three arguments, and String.format ignores the
			// extra one. With name "x" and value "a]]>b", format 2 yields
			// <x><![CDATA[a]]]]><![CDATA[>b]]></x>.
			lines.add(String.format(format, var, cdata, var));
		}

		lines.add("</"+root+">");

		return lines;
	}

	private Map<String, String> getRenameMapping() {
		Map<String, String> renames = new HashMap<String, String>();

		List<String> rename = Arrays.asList(StringUtils.split(StringUtils.defaultString(renameVariables) , ","));

		for (String mappingStr : rename) {
			// Each entry must contain a colon; an entry without one throws
			// ArrayIndexOutOfBoundsException. With duplicate old names, the later pair wins.
			String[] mapping = StringUtils.split(mappingStr , ":");
			renames.put(mapping[0], mapping[1]);
		}

		return renames;
	}


}
