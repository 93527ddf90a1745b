package com.solsarel.servlets;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * General Servlet for getting a File from a {@link ResourceDAO} or, as
 * fallback, from the file system.
 */
public class FileServlet extends HttpServlet {

	/***
	 * The General Serial UID
	 */
	private static final long serialVersionUID = -3319595029112589883L;

	/***
	 * The Default XSLT of this servlet
	 */
	public static final String strStandardXSLT = "styles/pdfPrintGen.xsl";

	/***
	 * Logger from Log
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/***
	 * -> {@link ResourceDAO}
	 */
	@EJB
	private ResourceDAO resourceDAO;

	@EJB
	private IdentityManager identityManager;

	/***
	 * The Servlet standard method
	 * @param request {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 * @throws ServletException on Exceptions
	 * @throws IOException on IO Exceptions
	 */
	public void doExecute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setHeader("Cache-Control", "");
		response.setHeader("Pragma", "");
		response.setDateHeader("Expires", 0);

		response.setHeader("Content-Type", "text/plain; charset=\"utf-8\"");
		response.setHeader("Access-Control-Allow-Origin", "*");

		String strFileName = request.getParameter("fileName");
		if(StringUtils.isBlank(strFileName)) {

			strFileName = "test.csv";

		}

		try {

			// The file name is split on "/" into path segments for the lookup in the client's
			// resource folder; a stored resource wins over the file system.
			Resource rs = resourceDAO.lookup(identityManager.getCurrentClient().getResourceFolder(), strFileName.split("/"));

			if(rs != null) {

				// in der DB
				write(rs.getContent(), response);

			} else {

				// im Dateisystem
				String strPfad = DefaultConfiguration.getPropertyValue("externalfilepath-fileservlet");
				// The servlet-specific path falls back to the general external path.
				if(strPfad == null) {

					strPfad = DefaultConfiguration.getPropertyValue("externalfilepath");

				}

				// The configured path is joined to the name without a separator, so it must end
				// with one for the file to lie inside it.
				File file = new File(strPfad + strFileName);

				// only files below the configured path are delivered
				if(!file.getCanonicalFile().toPath().startsWith(new File(strPfad).getCanonicalFile().toPath())) {

					// A name that resolves outside the configured directory, for example by "..",
					// gets the no-data text instead of the file.
					write(null, response);

				} else {

					write(getBytesFromFile(file), response);

				}

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	/***
	 * The Servlet standard method
	 * @param request {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 * @throws ServletException on Exceptions
	 * @throws IOException on IO Exceptions
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doExecute(request, response);
	}

	/***
	 * The Servlet standard method
	 * @param request {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 * @throws ServletException on Exceptions
	 * @throws IOException on IO Exceptions
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		doExecute(request, response);

	}

	/***
	 * writes the bytes in the response
	 * @param data byte array to be written
	 * @param response {@link HttpServletResponse}
	 */
	private void write(byte[] data, HttpServletResponse response){

		try {

			ServletOutputStream sos = response.getOutputStream();
			if(data != null) {

				sos.write(data);

			} else {

				sos.write("No Data or wrong Task".getBytes());

			}
			sos.close();

		} catch (IOException e) {

			logger.warn(e);

		}

	}

	/***
	 * Reads a file and saves data to a byte array
	 * @param file {@link File} to read
	 * @return byte array when all done
	 * @throws IOException on IO Exceptions
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int)length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so the loop continues until the array is full or
		// the stream ends.
		while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			is.close();
			throw new IOException("Could not completely read file "+file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
}
