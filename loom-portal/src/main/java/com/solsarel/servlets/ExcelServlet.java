package com.solsarel.servlets;

import com.aspose.cells.Cells;
import com.aspose.cells.Color;
import com.aspose.cells.License;
import com.aspose.cells.SaveFormat;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.ContextHolder;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.solsarel.util.xml.XSLTransformer;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/***
 * Servlet to get an EXCEL file from a JaxB or {@link WSEntity} bean.
 * <p>
 * The data is written as an xlsx workbook into the servletOutputstream. For
 * the XML transformation the standard XSLT excelXmlGen.xsl is used.
 * <p>
 * The request parameters sortfields, view-name and fieldsTranslation are
 * passed on to the {@link ContextHolder}.
 */
public class ExcelServlet extends GenericJNDIServlet {

	private Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = 4857601693611571225L;

	public static final String strStandardXSLT = "styles/excelXmlGen.xsl";

	/***
	 * Default constructor. Just using its superclass.
	 * 
	 * @see HttpServlet#HttpServlet()
	 */
	public ExcelServlet() {
		super();
	}

	/***
	 * Overriden AbstractServlet method. Handles the Request by {@link GET} or
	 * {@link POST}. Creates an Excel File using Aspose Cells
	 * 
	 * @param request
	 *            - the given HTTP Request for the Servlet
	 * @param response
	 *            - the generated HTTP Response from the Servlet
	 * 
	 * @throws ServletException
	 *             , IOException
	 */
	@Override
	public void doExecute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Setting HTTP Response Header Informations
		response.setContentType("application/vnd.ms-excel");
		response.setHeader("Content-Disposition", "attachment; filename=\"tim_report.xlsx\""); // "xlsx" = Excel; "xlsm" = Excel with Macros

		response.setHeader("Cache-Control", "");
		response.setHeader("Pragma", "");
		response.setDateHeader("Expires", 0);

		// put the request parameters into the context
		String fieldsTranslation = request.getParameter("fieldsTranslation");

		// Each list holds exactly one entry, the raw parameter, which is null when the parameter
		// is absent.
		ArrayList<String> alSortfields = new ArrayList<String>();
		ArrayList<String> viewName = new ArrayList<String>();
		alSortfields.add(request.getParameter("sortfields"));
		viewName.add(request.getParameter("view-name"));

		ContextHolder.put("view-name", viewName);
		ContextHolder.put("sortfields", alSortfields);
		ContextHolder.put("fieldsTranslation", fieldsTranslation);

		// build the workbook and write it to the servlet-response
		try {

			// Any failure while building or saving the workbook is printed and, if nothing has been
			// sent yet, answered with an error status; otherwise the client may get a partial response.
			transformJaxB(response, request, super.getObjectData(request));

		} catch (Exception e) {

			e.printStackTrace();

			if (!response.isCommitted()) {
				response.reset();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

		}

		// Runs after the try block so the context values put above do not outlive this request,
		// unless an Error escapes or the error status cannot be sent.
		ContextHolder.cleanup();

	}

	/***
	 * Method for transforming a JaxB Bean to an EXCEL workbook written to the
	 * servlet output stream.
	 * 
	 * @param response
	 *            - the given HTTP response
	 * @param request
	 *            - the given HTTP request
	 * @param object
	 *            - The JaxB object, a {@link Collection} or a {@link WSEntity}
	 * @throws IOException
	 * @throws Exception
	 */
	protected final void transformJaxB(HttpServletResponse response, HttpServletRequest request, Object object) throws IOException, Exception {

		// The license must be set before the workbook is created; if the resource is absent the
		// stream is null.
		InputStream licIS = getClass().getClassLoader().getResourceAsStream("Aspose.Total.Java.lic");
		License license = new License();
		license.setLicense(licIS);

		// Create a new workbook.
		Workbook workbook = new Workbook();

		// Add Worksheets to the Workbook
		workbook.getWorksheets().add("Tabelle2");
		// The new workbook already holds one sheet at index 0, which is renamed below; the two
		// added sheets stay empty.
		workbook.getWorksheets().add("Tabelle3");

		// Set the focus on Tabelle1
		Worksheet worksheet1 = workbook.getWorksheets().get(0);
		worksheet1.setName("Tabelle1");

		List<Object> objects = new ArrayList<Object>();

		int startRow = 0;
		int startColumn = 0;

		int intCountTaskFields = 0;

		// Only a Collection or a WSEntity produces data rows; any other object, or null, leaves
		// only the sheet setup and the filter.
		if(object != null && Collection.class.isAssignableFrom(object.getClass())) {

			// Object is a Collection
			objects.addAll((Collection<?>)object);

		} else if(object != null && WSEntity.class.isAssignableFrom(object.getClass())) {

			// Object is WSEntity
			objects.add(object);

		}

		// Header titles and data columns are written independently: titles come from the
		// translation list and values from the field list, so both lists must be in the same order
		// and of the same length for titles to line up.
		if( ! objects.isEmpty()) {

			List<String> taskFields = new ArrayList<String>();
			List<String> taskFieldsTranslation = new ArrayList<String>();

			// Copy from the List
			taskFields.addAll(getFields(request));
			taskFieldsTranslation.addAll(getFieldsTranslation(request));

			// The auto filter spans column 0 to this index, so with three translated titles the
			// filter covers columns 0..2; with no titles this is -1.
			intCountTaskFields = taskFieldsTranslation.size() - 1;

			Cells cells = worksheet1.getCells();

			int intColumn = startColumn;
			int intRow = startRow;

			// Render for the first line the Headtitles of the columns which are displayed in the view
			for (String strField: taskFieldsTranslation) {

				// Formating the row
				Style style = cells.get(intRow, intColumn).getStyle();
				style.setHorizontalAlignment(1); // Centralized
				style.setBackgroundColor(Color.getLightGray());
				style.setForegroundColor(Color.getLightGray());
				style.setPattern(1);
				cells.get(intRow, intColumn).setStyle(style);

				// Write the title; the column only advances when this succeeds
				try {

					// A failed title write does not advance the column, so the following titles
					// shift one column left.
					cells.get(intRow, intColumn).setValue(strField);
					intColumn++;

				} catch (Exception e) {}

			}

			// Loop over the result set of the data
			intRow = startRow + 1;

			for (Object dao: objects) {

				intColumn = startColumn;

				// Every field advances the column even when its value is null or reading fails,
				// which keeps each value under its own title.
				for (int intCountFields = 0; intCountFields < taskFields.size(); intCountFields++) {

					String strField = taskFields.get(intCountFields);

					try {

						// Get value from bean
						Object val = PropertyUtils.getSimpleProperty(dao, strField);

						if (val != null) {

							if (val instanceof BasicEntity) {

								// Nested entities, collections and dates become text so each cell
								// holds a single value, e.g. a list of two names becomes "a;b".
								val = ((BasicEntity) val).getTreeNodeName();

							} else if (val instanceof Collection) {

								val = StringUtils.join(((Collection<?>) val).iterator(), ";");

							} else if (val instanceof Calendar) {

								val = EntityHelper.simpleDateFormat.format(((Calendar) val).getTime());

							} else if (val instanceof Date) {

								val = EntityHelper.simpleDateFormat.format(val);

							}

							cells.get(intRow, intColumn).setValue(val);

						}

					} catch (Exception e) {}

					intColumn++;

				}

				intRow++;

			}

		}

		// Add the AutoFilter
		Worksheet firstWorksheet = workbook.getWorksheets().get(0);
		// Set after the data so the filter applies to the header row starting at startRow.
		firstWorksheet.getAutoFilter().setRange(startRow, startColumn, intCountTaskFields);

		// Save the Excel file as .xlsx
		workbook.save(response.getOutputStream(), SaveFormat.XLSX);

	}

	/***
	 * The default XSLT of this servlet. Implements a method from
	 * {@link GenericJNDIServlet}.
	 * 
	 * @return the default XSLT from a given {@link String}
	 */
	@Override
	public String getDefaultXSLTURL() {

		return strStandardXSLT;

	}

	/***
	 * Transforms the given data document using the XSLT from
	 * {@link #getXsltUrl()} and writes it to the output stream of the
	 * {@link HttpServletResponse}. The given URL is not used.
	 * 
	 * @param response
	 *            - the HTTP response
	 * @param xmlData
	 *            - the given {@link Document} from which the data is taken.
	 * @param urlXSLT
	 *            - the URL from where the XSLT can be loaded
	 */
	@Override
	public void transformeXSLTAndFinish(HttpServletResponse response, Document xmlData, URL urlXSLT) {

		try {

			// The urlXSLT argument is ignored; the stylesheet always comes from getXsltUrl.
			XSLTransformer.transforme(getXsltUrl(), xmlData, response.getOutputStream());

		} catch (TransformerConfigurationException e) {

			logger.warn(e);

		} catch (TransformerException e) {

			logger.warn(e);

		} catch (IOException e) {

			logger.warn(e);

		}

	}

	/***
	 * Returns the XSLT of this Servlet instance, loaded from the classpath
	 * location given by {@link #getDefaultXSLTURL()}.
	 * 
	 * @return xsl as {@link URL}
	 */
	@Override
	protected final URL getXsltUrl() {

		URL urlXSLT = null;
		urlXSLT = getClass().getClassLoader().getResource(getDefaultXSLTURL());

		return urlXSLT;

	}

	/***
	 * method for manipulating the servlet data according to the given jaxb
	 * bean. Must be overriden by the specialized of this servlet
	 * 
	 * @param document
	 *            - the given document
	 * @param dataObject
	 *            - the dataobject of jaxb
	 * @param request
	 *            - the given HTTP request
	 * @return the manipulated document
	 */
	@Override
	protected Document transformHook(Document document, Object dataObject, HttpServletRequest request) {

		Node nodeEnvelop = document.getFirstChild();
		NodeList nodeList = nodeEnvelop.getChildNodes();

		Node nodeChange;

		// Each child of the envelope is replaced in place by a "return" element; replaceChild
		// keeps the list length, so index i stays valid.
		for (int i = 0; i < nodeList.getLength(); i++) {

			nodeChange = nodeList.item(i);

			Node nodeReturn = document.createElement("return");

			if (nodeChange.getNodeName().equalsIgnoreCase("WSEntity")) {

				for (int j = 0; j < nodeChange.getChildNodes().getLength(); j++) {

					Node propertyNode = nodeChange.getChildNodes().item(j);

					if (propertyNode.getNodeName().equalsIgnoreCase("properties")) {

						Node returnPropertyNode = null;
						String strNodeName = "";
						String strNodeValue = "";

						for (int k = 0; k < propertyNode.getChildNodes().getLength(); k++) {

							Node singlePropertyNode = propertyNode.getChildNodes().item(k);

							// A "value" must follow its "name" inside one properties node,
							// otherwise returnPropertyNode is still null; an empty value leaves
							// the element without text.
							if (singlePropertyNode.getNodeName().equalsIgnoreCase("name")) {

								strNodeName = singlePropertyNode.getFirstChild().getNodeValue();
								returnPropertyNode = document.createElement(strNodeName);

							} else if (singlePropertyNode.getNodeName().equalsIgnoreCase("value")) {

								strNodeValue = singlePropertyNode.getFirstChild() != null ? singlePropertyNode.getFirstChild().getNodeValue() : null;

								if (strNodeValue != null && !strNodeValue.equalsIgnoreCase("")) {

									returnPropertyNode.appendChild(document.createTextNode(strNodeValue));

								}

							}

						}

						nodeReturn.appendChild(returnPropertyNode.cloneNode(true));

					}

				}

			} else {

				for (int j = 0; j < nodeChange.getChildNodes().getLength(); j++) {

					Node propertyNode = nodeChange.getChildNodes().item(j);
					nodeReturn.appendChild(propertyNode.cloneNode(true));

				}

			}

			nodeEnvelop.replaceChild(nodeReturn.cloneNode(true), nodeChange);

		}

		Node nodeFirstReturn = nodeEnvelop.getFirstChild();
		// The headline goes in front of the first return element, or is the only child when the
		// envelope is empty.
		Node nodeHeadline = createHeadline(dataObject, getFields(request), document);

		if (nodeFirstReturn != null) {

			nodeEnvelop.insertBefore(nodeHeadline, nodeFirstReturn);

		} else {

			nodeEnvelop.appendChild(nodeHeadline);

		}

		return document;

	}

	/***
	 * Creates the headline for the result. Goes through all fields from the
	 * given dataobject and adds them as child to a new generated Document
	 * Element. When the given dataobject is an instance of
	 * {@link BasicEntity}, this method will read all informations from its
	 * bean properties. When it is an instance of {@link WSEntity}, the
	 * informations from this Entity will go into the new generated
	 * {@link Document}.
	 * <p>
	 * If the given fields parameter is an empty list, it is filled with all
	 * property names of the dataobject.
	 * 
	 * @param object
	 * @param fields
	 * @param doc
	 * @return the generated Element
	 */
	private Element createHeadline(Object object, Collection<String> fields, Document doc) {

		Element headline = doc.createElement("headline");

		BasicEntity entity = null;
		WSEntity wsdao = null;

		if (object == null) {

			// Empty list
			entity = new BasicEntityImpl();

		} else if (Collection.class.isAssignableFrom(object.getClass())) {

			if (((Collection<?>) object).isEmpty()) {

				// Empty list
				entity = new BasicEntityImpl();

			} else if (BasicEntity.class.isAssignableFrom(((Collection<?>) object).toArray()[0].getClass())) {

				entity = (BasicEntity) ((Collection<?>) object).toArray()[0];

			} else if (WSEntity.class.isAssignableFrom(((Collection<?>) object).toArray()[0].getClass())) {

				wsdao = (WSEntity) ((Collection<?>) object).toArray()[0];

			}

		} else if (WSEntity.class.isAssignableFrom(object.getClass())) {

			wsdao = (WSEntity) object;

		} else if (BasicEntity.class.isAssignableFrom(object.getClass())) {

			entity = (BasicEntity) object;

		} else if (Map.class.isAssignableFrom(object.getClass())) {

			// maps get no headline fields
		}

		try {

			// Filling fields here also changes the caller's collection.
			if (fields == null || fields.isEmpty()) {

				if (entity != null) {

					BeanInfo beanInfo = Introspector.getBeanInfo(entity.getClass());
					for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {

						fields.add(pd.getDisplayName());

					}

				} else if (wsdao != null) {

					for (WSEntityProperty property : wsdao.getProperties()) {

						fields.add(property.getName());

					}

				}

			}

			if (fields != null && !fields.isEmpty()) {

				for (String strFieldName : fields) {

					if (entity != null) {

						Element propertyHeadNode = doc.createElement("field");

						BeanInfo beanInfo = Introspector.getBeanInfo(entity.getClass());
						for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {

							String strDisplayName = pd.getDisplayName();
							// Field names are matched to bean display names ignoring case; the
							// type attribute keeps only the simple class name, e.g. java.util.Date
							// gives Date.
							if (fields.isEmpty() || strDisplayName.equalsIgnoreCase(strFieldName)) {

								String[] splitName = pd.getPropertyType().getName().split("\\.");
								String strReturnType = splitName[splitName.length - 1];

								propertyHeadNode.setAttribute("name", strFieldName);
								propertyHeadNode.setAttribute("type", strReturnType);

								headline.appendChild(propertyHeadNode);

							}

						}

					} else if (wsdao != null) {

						Element propertyHeadNode = doc.createElement("field");

						for (WSEntityProperty property : wsdao.getProperties()) {

							if (fields.isEmpty() || property.getName().equalsIgnoreCase(strFieldName)) {

								propertyHeadNode.setAttribute("name", property.getName());
								propertyHeadNode.setAttribute("type", property.getType());

								headline.appendChild(propertyHeadNode);

							}

						}

					}

				}

			}

		} catch (IntrospectionException e) {

			logger.error(ExceptionLogHelper.formatException(e), e);

		}

		return headline;

	}

}
