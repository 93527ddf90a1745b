package com.solsarel.identity.beans;

import com.solsarel.identity.enums.ImportMode;

import javax.ejb.Local;

@Local
public interface IdentityImportManager {
	String exportIdentities(String encodingMode);

	String importIdentities(String filePath, boolean readOnly, ImportMode importMode, boolean notifyUsersByEmail, boolean checkForDuplicates, String encodingMode);
}
