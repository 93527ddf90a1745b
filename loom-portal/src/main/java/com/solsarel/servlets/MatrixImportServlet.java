/*
 * Accepts a multipart CSV upload for a matrix: doPost stores the matrix name, owner id and
 * encoding from the request in fields and then runs the inherited doPost, and the doImport
 * override hands a file path and those fields to the matrix manager and writes a short result
 * message.
 */
package com.solsarel.servlets;

import com.solsarel.rulesmatrix.beans.MatrixExportManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parts above fileSizeThreshold are buffered on disk instead of in memory, and the container
 * rejects a file or request over the other two limits.
 */
@WebServlet("/MatrixImportServlet")
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
maxFileSize = 1024 * 1024 * 10, // 10MB
maxRequestSize = 1024 * 1024 * 50)
// 50MB
public class MatrixImportServlet extends CSVImportServlet {

	@EJB
	private MatrixExportManager matrixExportManager;

	private String matrixName;

	private String encodingMode;
	
	private long owner_id;

	// Override the post-method
	@Override
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// Because doPost is synchronized, another upload cannot overwrite these shared fields
		// before super.doPost returns.
		matrixName = request.getParameter("matrix_name");
		// A missing or non-numeric owner_id throws NumberFormatException here, before any import
		// starts.
		owner_id  = Long.parseLong(request.getParameter("owner_id"));
		encodingMode = request.getParameter("encoding_mode");
		super.doPost(request, response);
		
	}
	
	@Override
	protected void doImport(String filePath, PrintWriter out) {
		String msg = matrixExportManager.importMatrix(filePath, matrixName, owner_id, encodingMode);
		if (msg != null) {
			// An "ok" result in any letter case becomes "Upload success", any other non-null text
			// goes to the client as it is, and null becomes "Upload failed".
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
