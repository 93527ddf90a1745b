package com.solsarel.autocomplete.enums;

import org.apache.commons.lang.StringUtils;

/**
 * This enumeration is used to search for attributes like {@link AutocompleteBaseEnum#MY_INSTANCES}.
 *
 * 
 */
public enum AutocompleteBaseEnum {

	/**
	 * Returns all entities descending from {@link NodeInstance}, which were started by the current
	 * user.
	 */
	MY_INSTANCES("myinstances");

	private final String text;

	private AutocompleteBaseEnum(String text) {
		this.text = text;
	}

	/**
	 * @return Search-attribute used to recognize certain occurrences in the Autocomplete-Search
	 *         input field.
	 */
	@Override
	public String toString() {
		// Returns the search attribute text, not the constant name, so "myinstances" is what
		// appears in the search field.
		return text;
	}

	/**
	 * @param text
	 *            the text to be converted.
	 * @return corresponding enum instance. Returns {@code null} if no entry was found.
	 */
	public static AutocompleteBaseEnum fromString(String text) {
		// Null or blank input returns null without scanning; matching ignores case, so
		// "MyInstances" resolves to MY_INSTANCES.
		if (StringUtils.isNotBlank(text)) {
			for (AutocompleteBaseEnum autocompleteBaseEnum : AutocompleteBaseEnum.values()) {
				if (autocompleteBaseEnum.text.equalsIgnoreCase(text)) {
					return autocompleteBaseEnum;
				}
			}
		}
		return null;
	}
}
