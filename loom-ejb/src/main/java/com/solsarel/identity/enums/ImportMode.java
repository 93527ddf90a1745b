/*
 * Maps a stored text value to an import mode, falling back to DEFAULT.
 */
package com.solsarel.identity.enums;

import org.apache.commons.lang.StringUtils;

public enum ImportMode {
	
	ONLY_ADD("only_add"), DEFAULT("default"), DELETE_USERS("delete_users");  
	 
	
	private final String value;
	
	private ImportMode(String value) {
		this.value = value;
	}
	
	
	/**
	 * Matching ignores case, so "Only_Add" gives ONLY_ADD; blank or unknown text gives DEFAULT.
	 */
	public static ImportMode fromValue(String value) {
		if (StringUtils.isBlank(value)) {
			return ImportMode.DEFAULT;
		}

		for (ImportMode importMode : values()) {
			if (importMode.value.equalsIgnoreCase(value)) {
				return importMode;
			}
		}
		return ImportMode.DEFAULT;
	}
	
	
	

}
