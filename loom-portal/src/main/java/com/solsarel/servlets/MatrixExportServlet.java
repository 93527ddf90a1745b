/*
 * Serves a matrix as a CSV download: doGet stores the matrix_name and encoding_mode parameters in
 * fields and then runs the inherited doGet, and the overridden hooks below read the stored name.
 */
package com.solsarel.servlets;

import com.solsarel.rulesmatrix.beans.MatrixExportManager;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/MatrixExportServlet")
public class MatrixExportServlet extends CSVExportServlet {

	@EJB
	private MatrixExportManager matrixExportManager;

	private String matrixName;

	private String encodingMode;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The fields are shared by every request on this servlet instance, so the lock keeps one
		// request's values in place until its inherited doGet returns.
		synchronized (this) {
			matrixName = req.getParameter("matrix_name");
			encodingMode = req.getParameter("encoding_mode");
			super.doGet(req, resp);
		}
	}

	@Override
	protected String getExportFileName() {
		// A missing matrix_name parameter yields "null.csv", because string concatenation turns
		// null into "null".
		return matrixName + ".csv";
	}

	@Override
	protected String getExportFilePath(String encodingMode) {
		// The encodingMode argument shadows the field, so the value passed in is used here, not
		// the stored one.
		return matrixExportManager.exportMatrix(matrixName, encodingMode);
	}

}
