package com.solsarel.autocomplete.enums;

import com.solsarel.bpm.entities.NodeInstance;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This enumeration is used to search for attributes like {@link AutocompleteEntityEnum#TASKINSTANCE}.
 *
 * 
 */
public enum AutocompleteEntityEnum {

	/**
	 * Returns all entities of class TaskInstance.
	 */
	TASKINSTANCE(TaskInstance.class.getSimpleName()), PROCESSINSTANCE(ProcessInstance.class.getSimpleName()), PROCESSDEFINITION(ProcessDefinition.class.getSimpleName()),
	/**
	 * Returns all entities of class NodeInstance.
	 */
	NODEINSTANCE(NodeInstance.class.getSimpleName());
	/**
	 * Holds the simple class name, for example "TaskInstance"; toString returns it and fromString
	 * matches against it.
	 */
	private final String text;

	private AutocompleteEntityEnum(String text) {
		this.text = text;
	}

	/**
	 * @return Search-attribute used to recognize certain occurrences in the Autocomplete-Search
	 *         input field.
	 */
	@Override
	public String toString() {
		return text;
	}

	/**
	 * @param text
	 *            the text to be converted.
	 * @return corresponding enum instance. Returns {@code null} if no entry was found.
	 */
	public static AutocompleteEntityEnum fromString(String text) {
		// Null or blank input yields null. Otherwise the first constant whose simple class name
		// equals the input ignoring case wins, so "processinstance" gives PROCESSINSTANCE; a
		// second constant with an equal simple name would never be returned.
		if (StringUtils.isNotBlank(text)) {
			for (AutocompleteEntityEnum autocompleteBaseEnum : AutocompleteEntityEnum.values()) {
				if (autocompleteBaseEnum.text.equalsIgnoreCase(text)) {
					return autocompleteBaseEnum;
				}
			}
		}
		return null;
	}
}
