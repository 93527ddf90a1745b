package com.solsarel.identity.beans;

import com.solsarel.identity.enums.ImportMode;

import javax.ejb.Local;

@Local
public interface IdentityImportManager {
	String exportIdentities(String blacklist);

	String importIdentities(String xmlDocument, boolean overwriteUsers, ImportMode structureImport, boolean importFuntionDefaultPermissions, boolean performAction, String blacklist);
}
