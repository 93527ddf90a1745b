/*
 * Applies a configured regular expression to configured content and stores the matched text in a
 * process variable. Before matching, ${name} references in both the regex and the content are
 * replaced from the process context. getMatcher then returns either all matches joined by spaces
 * or only the first one. The result goes through EntityHelper.handleProcessVariable and is also
 * set directly as the context variable named by writeNameInVariable.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class ReturnRegexHandler implements ActionHandler {

	private static Log logger = LogFactory.getLog(ReturnRegexHandler.class);

	private static final long serialVersionUID = 7662572687154984214L;

	/** The regex. */
	private String regex;

	/** the content */
	private String content;

	/** in welche Variable wird das Ergebnis geschrieben */
	private String writeNameInVariable;

	/** spezifiziert ob alle treffer eingesammelt werden sollen */
	private boolean matchAll = true;

	// START ActionHandler methods
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// get ContextInstance
		getContext(executionContext);
		ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance contextPI = processInstance.getContextInstance();

		// Substitution runs before the null check; a null regex comes back unchanged and then
		// skips the whole matching step.
		String newRegex = this.exchangeVariablesRecursive(regex, contextPI, "$");
		String newContent = this.exchangeVariablesRecursive(content, contextPI,
				"$");

		/*
		 * Es muss ein regulärer Ausdruck gesetzt sein.
		 */
		if (regex != null) {
			String regexValue = getMatcher(newRegex, newContent, matchAll);

			EntityManager entityManager = getEntityManager(
					executionContext);
			EntityHelper.handleProcessVariable(regexValue,
					getWriteNameInVariable(), processInstance, entityManager);

			// After the helper call, the same value is also set directly in the context.
			executionContext.getProcessInstance().getContextInstance()
					.setVariable(getWriteNameInVariable(), regexValue);
		}
	}
	/**
	 * @param reg
	 * @param cont
	 * @return 
	 * 		Der gefundenen Wert passend zum regulären Ausdruck aus reg 
	 * 		in cont.
	 */
	public String getMatcher(String reg, String cont, boolean match) {
		logger.warn(reg);
		logger.warn(cont);
		Pattern pattern = null;
		// A trailing "?s" turns on DOTALL so that . also matches line breaks; replace drops every
		// "?s" in the expression before it is compiled.
		if (reg.endsWith("?s")) {
			reg = reg.replace("?s", "");
			pattern = Pattern.compile(reg, Pattern.DOTALL);
		} else {
			pattern = Pattern.compile(reg);
			
		}
		Matcher matcher = pattern.matcher(cont);
		String returnWert = "";
		// With matchAll, every match is appended followed by a space, so "a1b2" with \d gives "1 2
		// ", and no match gives an empty string. Otherwise only the first match is returned, or a
		// fixed German message when nothing matches.
		if (match) {
			while (matcher.find()) {
				returnWert += matcher.group() + " ";
			}
			return returnWert;
		} else {
			if (matcher.find()) {
				returnWert += matcher.group();
				return returnWert;
			} else {
				return "Keine Übereinstimmungen gefunden";
			}
		}

	}

	/**
	 * Ersetzt alle Variablen der Form marker{name} durch ihre Werte aus dem
	 * Kontext; unbekannte Variablen werden entfernt.
	 */
	private String exchangeVariablesRecursive(String strGot,
			ContextInstance contextGot, String variableMarker) {
		// Each call handles the first marker{...} reference and then recurses. An unknown name is
		// replaced by an empty string, so every pass removes one reference, e.g. with x=5,
		// "a${x}b${y}" becomes "a5b" after two passes.
		String strReturn = strGot;
		if (StringUtils.isBlank(strGot)) {
			return strGot;
		}

		if (strGot.contains(variableMarker + "{")) {

			String strVar = strGot;

			strVar = strVar.substring(strVar.indexOf(variableMarker + "{"),
					strVar.indexOf("}", strVar.indexOf(variableMarker + "{")));
			// Drops the two characters of marker plus brace, which assumes a one-character marker
			// such as "$".
			strVar = strVar.substring(2, strVar.length());

			String strVarUse = (String) contextGot.getVariable(strVar);
			if (strVar != null && strVar != "null" && strVar != ""
					&& strVarUse != null) {
				strReturn = strGot.replace(
						variableMarker + "{" + strVar + "}", strVarUse);
			} else if (strVarUse == null) {
				strReturn = strGot.replace(
						variableMarker + "{" + strVar + "}", "");
			}

			strReturn = exchangeVariablesRecursive(strReturn, contextGot,
					variableMarker);

		}
		return strReturn;
	}

	// END ActionHandler methods

	// START getter methods
	private EntityManager getEntityManager(
			ExecutionContext executionContext) {
		// Gets the EntityManager from the current session bean of the jBPM context.
		return SessionBeanHelper.getManagerBean(executionContext
				.getJbpmContext().getCurrentSessionBean(),
				EntityManager.class);
	}

	private ProcessInstanceManager getProcessInstanceManager(Context jndiContext)
			throws NamingException {
		return JNDIHelper.getJNDIObject(
				ProcessInstanceManager.class, jndiContext);
	}

	private Context getContext(ExecutionContext executionContext)
			throws NamingException {
		return JNDIHelper.getJNDIContext(executionContext);
	}

	// END getter methods

	// START setter methods
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public String getWriteNameInVariable() {
		return writeNameInVariable;
	}

	public void setWriteNameInVariable(String writeNameInVariable) {
		this.writeNameInVariable = writeNameInVariable;
	}

	// END setter methods
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	public boolean isMatchAll() {
		return matchAll;
	}
	
	public void setMatchAll(boolean matchAll) {
		this.matchAll = matchAll;
	}

}
