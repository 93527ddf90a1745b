/*
 * Accepts multipart CSV uploads of identities. doPost copies the import options from the request
 * into instance fields before delegating to the base class, and doImport passes those fields with
 * the file path to IdentityImportManager and writes a short result text.
 */
package com.solsarel.servlets;

import com.solsarel.identity.beans.IdentityImportManager;
import com.solsarel.identity.enums.ImportMode;

import java.io.IOException;
import java.io.PrintWriter;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet implementation class IdentityImportServlet
 */
@WebServlet("/IdentityImportServlet")
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2,
		maxFileSize = 1024 * 1024 * 10,
		maxRequestSize = 1024 * 1024 * 50)//max 50MB

public class IdentityImportServlet extends CSVImportServlet {

	@EJB
	private IdentityImportManager identityImportManager;

	/**
	 * Options of the current upload, shared by every request on this servlet instance and read
	 * back in doImport.
	 */
	private boolean readOnly;
	private boolean notifyUsersByEmail;
	private boolean checkForDuplicates;
	private ImportMode importMode;
	private String encodingMode;

	public IdentityImportServlet() {
	}

	/**
	 * Synchronized because the options are stored in instance fields shared by every request, so
	 * posts run one at a time.
	 */
	@Override
	protected synchronized void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Missing or empty flags fall back to readOnly=true and false for the other two;
		// Boolean.valueOf treats any text other than "true", ignoring case, as false.
		this.readOnly = Boolean.valueOf(StringUtils.defaultIfEmpty(request.getParameter("readOnly"), "true"));
		this.notifyUsersByEmail = Boolean.valueOf(StringUtils.defaultIfEmpty(request.getParameter("notify_by_email"), "false"));
		this.checkForDuplicates = Boolean.valueOf(StringUtils.defaultIfEmpty(request.getParameter("check_duplicates"), "false"));

		this.importMode = ImportMode.fromValue(request.getParameter("import_mode"));
		this.encodingMode = request.getParameter("encoding_mode");

		super.doPost(request, response);
	}

	@Override
	protected void doImport(String filePath, PrintWriter out) {

		String msg = identityImportManager.importIdentities(filePath, readOnly, importMode, notifyUsersByEmail, checkForDuplicates, encodingMode);

		// An "ok" reply in any letter case becomes Upload success, other text is passed through as
		// the error message, and null becomes Upload failed.
		if (msg != null) {
			if (msg.equalsIgnoreCase("ok")) {
				out.write("Upload success");
			} else {
				out.write(msg);
			}
		} else {
			out.write("Upload failed");
		}

	}
}
