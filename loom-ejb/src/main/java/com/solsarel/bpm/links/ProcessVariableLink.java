/*
 * Builds a link by substituting process-variable placeholders in parameter1 of a LinkInstance.
 * Each "${...}" or "#{...}" token is looked up first through a ProcessVariableManager fetched via
 * JNDI with the process creator's credentials, then in the process instance's variables map. It is
 * replaced by the value found, or by an empty string when neither source has one.
 */
package com.solsarel.bpm.links;

import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariableExpressionHelper;
import com.solsarel.util.VariablesHelper;

import java.util.ArrayList;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessVariableLink implements LinkHandler {

	public ProcessVariableLink() {
	}

	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	public String calculateLink(LinkInstance linkInstanceGot) {
		// parameter1 and the process instance must be non-null, since both are dereferenced before
		// the try block.
		String strLink = linkInstanceGot.getParameter1();
		User owner = linkInstanceGot.getProcessInstance().getCreationUser();

		try {
			String[] strParts = strLink.split("&");
			for (String strPart : strParts) {
				// Tokens are found per "&"-separated part, but replacement runs over the whole
				// link, so every occurrence of a token is replaced at once; e.g. "x?id=${pid}"
				// with pid 42 becomes "x?id=42".
				for (String variableName : findAllTokens(strPart)) {

					ProcessVariableManager pvm = null;
					String strProcessVariableName = VariableExpressionHelper.getProcessVariableNameFromExpression(variableName);

					// The JNDI lookup is repeated for each token rather than done once per link.
					pvm = (JNDIHelper.getJNDIObject(ProcessVariableManager.class, JNDIHelper.getJNDIContext(owner.getEmail(),
							owner.getPassword())));

					String strValue = pvm.getProcessVariableStringValueByProcessInstance(linkInstanceGot.getProcessInstance()
							.getId(), strProcessVariableName);

					/*
					 * Fall back to the variables map of the process instance if no
					 * value was found
					 */
					if (strValue == null || "null".equals(strValue)) {
						Map<String, String> varMap = VariablesHelper.fillVariablesMap(linkInstanceGot.getProcessInstance());
						// The map is queried with the lowercased full token text, including its
						// opening brace sequence and closing "}".
						String value = varMap.get(variableName.toLowerCase());
						if (value != null && !"null".equals(value)) {
							strLink = strLink.replace(variableName, value);
						} else {
							strLink = strLink.replace(variableName, "");
						}
					}

					else {
						strLink = strLink.replace(variableName, strValue);
					}

				}
			}
		} catch (NamingException e) {
			// A naming failure stops substitution, and the link is returned with only the tokens
			// replaced so far.
			logger.error(e.getMessage() + ": " + e.getStackTrace());
		}
		return strLink;
	}

	private static ArrayList<String> findAllTokens(String property) {
		ArrayList<String> token = new ArrayList<String>();
		String part = property;
		while (StringUtils.contains(part, "${") || StringUtils.contains(part, "#{")) {

			String identifier = (StringUtils.contains(part, "${") ? "${" : "#{");
			// Cutting after the first "{" consumes one token per pass; e.g. "${a}${b}" yields
			// "${a}" then "${b}", and the loop ends once no opener remains.
			part = StringUtils.substringAfter(part, "{");
			token.add(identifier + StringUtils.substringBefore(part, "}") + "}");
		}
		return token;
	}

}
