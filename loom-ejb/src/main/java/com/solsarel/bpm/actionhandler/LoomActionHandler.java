package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.formating.Formater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

import javax.ejb.EJB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 *
 *         Executes an expression of the form "Name=param1,param2" by invoking the public method "doName" of this class.
 *
 *         e.g. PDFReport=/data/reports/loom
 *
 */
@Deprecated
public class LoomActionHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = 4987733696417953085L;

	/**
	 * Static, so it is shared by every instance. It is set on the first execute and never reset.
	 */
	public static boolean isExecuted = false;

	private ExecutionContext executionContext;
	private String expression;

	@EJB
	private LoomBPMReportingManager reportingManager;

	@Override
	public void execute(ExecutionContext executionContextGot) throws Exception {
		logger.info("execute");
		isExecuted = true;
		this.executionContext = executionContextGot;

		// Falls back to a JNDI lookup when no EJB was injected.
		if (reportingManager == null) {
			reportingManager = JNDIHelper.getJNDIObject(LoomBPMReportingManager.class,
					"java:app/loom-ejb/LoomBPMReportingManagerImpl", executionContext.getJbpmContext());
		}

		executeActionExpression();
	}

	/**
	 * invokes the "do" method named by the expression with the parameters of the expression
	 */
	private void executeActionExpression() {
		if (this.expression != null) {
			String action = getMethodName(this.expression);
			Object[] parameter = getParameters(this.expression);

			if (action != null) {
				try {
					// Only one-String-parameter methods are found, so an expression with several
					// comma-separated values fails in invoke with IllegalArgumentException.
					Method method = this.getClass().getMethod("do" + action, new Class[] { String.class });
					method.setAccessible(true);

					int i = 0;

					// The loop only converts a parameter whose declared type is Long. The lookup
					// above demands String, so no conversion happens.
					for (Class type : method.getParameterTypes()) {
						if (Long.class.isAssignableFrom(type)) {
							parameter[i] = Formater.getInstance().getLongValue((String) parameter[i]);
						}

						i++;
					}

					// An expression with no "=" passes null, which invoke treats as zero arguments
					// and which does not fit the String parameter.
					method.invoke(this, parameter);
				} catch (SecurityException e) {
					logger.error(e.getMessage() + ": " + e.getStackTrace());
				} catch (IllegalArgumentException e) {
					logger.error(e.getMessage() + ": " + e.getStackTrace());
				} catch (NoSuchMethodException e) {
					logger.fatal("method not existing: do" + action);
				} catch (IllegalAccessException e) {
					logger.error(e.getMessage() + ": " + e.getStackTrace());
				} catch (InvocationTargetException e) {
					logger.error(e.getMessage() + ": " + e.getStackTrace());
				}
			}
		}
	}

	/**
	 * split the expression and get the method name
	 */
	private String getMethodName(String expressionGot) {
		String methodName = null;
		int index = 0;

		// find the separator between name and parameters
		index = expressionGot.indexOf("=", index);

		// parameters given?
		if (index != -1) {
			methodName = expressionGot.substring(0, index).trim();
		} else {
			// With no "=" the whole trimmed expression is the name. For example, "PDFReport" gives
			// doPDFReport.
			methodName = expressionGot.substring(0).trim();
		}

		return methodName;
	}

	/**
	 * split the expression and get the parameters
	 */
	private Object[] getParameters(String expressionGot) {
		String parameters = null;
		Object[] params = null;
		int index = 0;

		// find the separator between name and parameters
		index = expressionGot.indexOf("=", index);

		// parameters given?
		if (index != -1) {
			parameters = expressionGot.substring(index + 1).trim();
			// Split on commas with no trimming, so "a, b" gives "a" and " b".
			params = parameters.split("\\,");
		}

		return params;
	}

	/**
	 * Writes the report of the process instance to a ".pdf" file in the given directory on the file system.
	 */
	public void doPDFReport(String pathToStoreGot) {
		logger.info("saving pdf report to " + pathToStoreGot);

		ProcessInstance processInstance = this.executionContext.getProcessInstance();

		// xml string
		String strReport = reportingManager.getProcessDescriptionByProcessInstanceID(processInstance.getId());
		// Uses the platform default charset.
		byte[] report = strReport.getBytes();
		byte[] buf = new byte[8096];

		try {
			File foFile = null;

			// write the xml string to a file
			File xmlFile = new File("report.xml");

			try {
				FileWriter fw = new FileWriter(xmlFile, false);
				fw.write(strReport);
				fw.flush();
				fw.close();

				// get the xsl file and store it local
				foFile = new File("pdf.xsl");
				InputStream is = this.getClass().getResourceAsStream("/styles/pdfGen.xsl");

				if (is != null) {
					buf = new byte[8096];
					BufferedInputStream bis = new BufferedInputStream(is);
					BufferedOutputStream baos = new BufferedOutputStream(new FileOutputStream(foFile));
					int count;

					try {
						while ((count = bis.read(buf, 0, buf.length)) != -1) {
							baos.write(buf, 0, count);
						}
					} catch (Exception e) {
						logger.error("failure writing pdf report to file system.");
						logger.error(e.getMessage() + ": " + e.getStackTrace());
					} finally {
						// close bufferd input and outputstream
						bis.close();
						baos.flush();
						baos.close();
					}
				}

				// transform the xml file with the xsl file into the pdf
				try (InputStream xml = new FileInputStream(xmlFile); InputStream xsl = new FileInputStream(foFile)) {
					report = reportingManager.convertXmlToPdf(xml, xsl);
				}
			} catch (Exception e) {
				logger.error("failure in generating and/or saving pdf report to file system.");
				logger.error(e.getMessage() + ": " + e.getStackTrace());
			}

			String strDate = Formater.getInstance().getDateString(Calendar.getInstance()) + "_"
					+ Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE"));
			// Example: the date "01.02.2020_10:15" becomes "01_02_2020_1015". The process name is
			// put into the file name as it is.
			String strFileName = "timm_report_" + generateFileNameDate(strDate) + "_" + processInstance.getName()
					+ ".pdf";

			// create report file
			File f = new File(pathToStoreGot + "/" + strFileName);
			FileOutputStream out = new FileOutputStream(f);

			try {
				// Writes the report bytes one byte per call. On a write error it returns silently
				// after closing.
				for (int i = 0; i < report.length; i++) {
					out.write(report[i]);
				}
			} catch (Exception e) {
				return;
			} finally {
				// close file
				out.flush();
				out.close();
			}
		} catch (IOException e) {
			logger.error(e.getMessage() + ": " + e.getStackTrace());
		}
	}

	/**
	 * generate a string without any colons and dots
	 */
	private String generateFileNameDate(String strDateGot) {
		return strDateGot.replace(".", "_").replace(":", "");
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
