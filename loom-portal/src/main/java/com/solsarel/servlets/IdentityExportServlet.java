/*
 * Serves the identity export at /export.jsp through the CSV export base class, naming the download
 * identities.csv and asking IdentityImportManager to produce the export file in the requested
 * encoding.
 */
package com.solsarel.servlets;

import com.solsarel.identity.beans.IdentityImportManager;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

@WebServlet("/export.jsp")
public class IdentityExportServlet extends CSVExportServlet {

	@EJB
	private IdentityImportManager identityImportManager;

	public IdentityExportServlet() {
	}

	@Override
	protected String getExportFileName() {
		return "identities.csv";
	}

	@Override
	protected String getExportFilePath(String encodingMode) {
		return identityImportManager.exportIdentities(encodingMode);
	}
}
