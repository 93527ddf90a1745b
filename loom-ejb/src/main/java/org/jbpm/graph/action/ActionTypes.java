/*
 * A static registry from jPDL element name to Action class, holding only "action" mapped to
 * Action.
 */
package org.jbpm.graph.action;

import java.util.HashMap;
import java.util.Map;

import org.jbpm.graph.def.Action;

/**
 * the action classes by their jPDL element name.
 */
public class ActionTypes {

	private static final Map<String, Class<? extends Action>> actionTypes = new HashMap<String, Class<? extends Action>>();

	static {
		actionTypes.put("action", Action.class);
	}

	/**
	 * Private, since only the static lookups are used.
	 */
	private ActionTypes() {
	}

	public static Class<? extends Action> getActionType(String elementName) {
		// Returns null for any element name that is not registered.
		return actionTypes.get(elementName);
	}

	public static boolean hasActionName(String elementName) {
		return actionTypes.containsKey(elementName);
	}
}
