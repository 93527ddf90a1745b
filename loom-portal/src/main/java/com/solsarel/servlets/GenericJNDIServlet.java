/*
 * Maps a request URI to either a session bean call or an entity lookup and renders the result. The
 * third URI segment names the target, and the fourth supplies a method name or entity identifier
 * plus an optional command after a dot; request parameters supply the call arguments. doGet and
 * doPost initialise EJBs and then run doExecute. doExecute fetches the data through getObjectData
 * and writes String results as plain text. Other results are marshalled into an Envelope DOM with
 * JAXB, passed through the subclass's transformHook, and handed with the XSLT URL to
 * transformeXSLTAndFinish.
 */
package com.solsarel.servlets;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.hibernate.ReflectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class GenericJNDIServlet extends HttpServlet {

	private static final long serialVersionUID = 7673635464687594801L;

	/**
	 * Init parameter name that getXsltUrl reads for a per-servlet stylesheet resource path.
	 */
	public static final String strXSLTLocation = "xslt";
	/**
	 * Request attribute under which invokeGenericMethod stores the result's Class, or the string
	 * "void" for a null result.
	 */
	public static final String strRETURNTYPE = "returnType";
	
	private Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * Classpath resource that getXsltUrl uses when the xslt init parameter is absent or empty;
	 * returning null or an empty string leaves the URL null.
	 */
	public abstract String getDefaultXSLTURL();
	
	/**
	 * Takes the fourth URI segment up to its first dot: "/ctx/Task/findAll.excel" splits into "",
	 * "ctx", "Task" and "findAll.excel", which yields "findAll". Shorter URIs yield an empty
	 * string.
	 */
	protected String getIdentifier(HttpServletRequest request){
		String[] splitURI = request.getRequestURI().split("/");
		String strIdentifier = "";
		if (splitURI.length >= 4){
			strIdentifier = splitURI[3].split("\\.")[0];
		}
		return strIdentifier;
	}
	
	/**
	 * Returns the part of the fourth URI segment after the first dot, such as "excel" for
	 * "findAll.excel". A segment without a dot makes the index lookup throw; that exception is
	 * swallowed, so the result stays empty.
	 */
	protected String getCommand(HttpServletRequest request){
		String[] splitURI = request.getRequestURI().split("/");
		String cmd = "";
		try {
			if (splitURI.length >= 4) {
				cmd = splitURI[3].split("\\.")[1];
			}
		} catch (Exception e) {
		}
		return cmd;
	}
	
	/**
	 * Returns the third URI segment, "Task" in "/ctx/Task/findAll.excel". It serves both as a JNDI
	 * short name and as an entity class name.
	 */
	protected final String getFullQualifiedClassName(HttpServletRequest request){
		String[] splitURI = request.getRequestURI().split("/");
		String strFullQualifiedClassName = "";
		if (splitURI.length >= 3){
			strFullQualifiedClassName = splitURI[2];
		}
		return strFullQualifiedClassName;
	}
	
	/**
	 * Splits the comma-separated fields parameter as is, without trimming; a missing parameter
	 * gives an empty list.
	 */
	protected final List<String> getFields(HttpServletRequest request){
		List<String> lReturn = new ArrayList<String>();
		String strFields = request.getParameter("fields");
		if (strFields != null){
			String[] arFields = strFields.split(",");
			for (String strSingleField:arFields){
				lReturn.add(strSingleField);
			}
		}
		return lReturn;
	}

	/**
	 * Same splitting as getFields, applied to the fieldsTranslation parameter.
	 */
	protected final List<String> getFieldsTranslation(HttpServletRequest request){
		List<String> lReturn = new ArrayList<String>();
		String strFields = request.getParameter("fieldsTranslation");
		if (strFields != null){
			String[] arFields = strFields.split(",");
			for (String strSingleField:arFields){
				lReturn.add(strSingleField);
			}
		}
		return lReturn;
	}
	
	/**
	 * Collects positional arguments in index order, using the bracketed form args[0], args[1] when
	 * args[0] exists and args0, args1 otherwise. Collection stops at the first missing index, so
	 * args[0] and args[2] without args[1] give one argument. A uid parameter is appended last as
	 * "uid=<value>": args0=a, args1=b, uid=7 gives [a, b, uid=7].
	 */
	protected final List<String> getParameters(HttpServletRequest request){
		int i = 0;
		List<String> lReturn = new ArrayList<String>();
		if (null != request.getParameter("args[0]")){
			String strSingleParam =  request.getParameter("args["+i+"]");
			while (strSingleParam != null){
				lReturn.add(strSingleParam);
				strSingleParam =  request.getParameter("args["+ ++i + "]");
			}
		}else{
			String strSingleParam =  request.getParameter("args"+i+"");
			while (strSingleParam != null){
				lReturn.add(strSingleParam);
				strSingleParam =  request.getParameter("args"+ ++i + "");
			}
		}
		
		String strUsid = request.getParameter("uid");
		if (strUsid != null){
			lReturn.add("uid="+strUsid);
		}
		return lReturn;
	}

	/**
	 * An xslt init parameter is resolved relative to this servlet's class; otherwise the default
	 * path is resolved through the parent of the class's loader. Either lookup returns null when
	 * the resource is missing.
	 */
	protected URL getXsltUrl(){
		URL url = null;
		String strUrl = this.getInitParameter(strXSLTLocation);
		if (strUrl != null && !strUrl.equalsIgnoreCase("")){
			url = this.getClass().getResource(strUrl);
		}
		else if (StringUtils.isNotEmpty(this.getDefaultXSLTURL())){
			url = this.getClass().getClassLoader().getParent().getResource(this.getDefaultXSLTURL());
		}
		return url;
	}
	
	/**
	 * A third segment registered as a JNDI short name selects a session bean call. Otherwise an
	 * entity is loaded only when the identifier converts to an integer above zero, and the result
	 * stays null if not.
	 */
	protected final Object getObjectData(HttpServletRequest request) throws ClassNotFoundException, NamingException, IllegalArgumentException, InvocationTargetException{
		Object objectData = null;
		
		if (JNDIHelper.getInterfaceNameByShortName(getFullQualifiedClassName(request)) != null){
			objectData = invokeGenericMethod(request);
		}else{
			if (Formater.getInstance().getIntegerValue(getIdentifier(request))>0){
				objectData = getEntitie(request);
			}
		}
		
		return objectData;
	}
	
	/**
	 * Purely alphabetic identifiers are searched by name and may return several entities. Any
	 * other identifier is parsed as a long id, so a value such as "12a" throws
	 * NumberFormatException.
	 */
	protected Object getEntitie(HttpServletRequest request) throws ClassNotFoundException, NamingException{
		GenericEntityManager genericEntityManager = (GenericEntityManager) JNDIHelper.getBean("GenericEntityManager", JNDIHelper.getJNDIContext(request));
		String strClassName = getFullQualifiedClassName(request);
		String strIdentifier = getIdentifier(request);
		Object objReturn = null;
		if (strIdentifier.matches("[A-Za-z]+")){
			objReturn = genericEntityManager.findEntitiesByName(strClassName, strIdentifier);
		}else{
			Long lId = Long.parseLong(strIdentifier);
			objReturn = genericEntityManager.findEntityById(strClassName, lId);
		}
		return objReturn;
	}
	
	protected final Object invokeGenericMethod(HttpServletRequest request) throws ClassNotFoundException, NamingException, IllegalArgumentException, InvocationTargetException{
		Object objectData = null;
		String strClassName = getFullQualifiedClassName(request);
		String strMethodName = getIdentifier(request);
		
		// For these five task and process listing methods, a command of "excel" switches the call
		// to the matching method with an "Export" suffix, so getMyOpenTaskInstances.excel calls
		// getMyOpenTaskInstancesExport.
		if (strMethodName.trim().equalsIgnoreCase("findMyDoneTaskInstances") ||
			strMethodName.trim().equalsIgnoreCase("getMyOpenTaskInstances") ||
			strMethodName.trim().equalsIgnoreCase("findMyOpenAndPooledTaskInstances") ||
			strMethodName.trim().equalsIgnoreCase("getMyArchivedInstances") ||
			strMethodName.trim().equalsIgnoreCase("findProcessInstancesByProcessDefinitionName")) {

			String cmd = getCommand(request);
			if (cmd.trim().equalsIgnoreCase("excel")) {
				strMethodName = strMethodName+"Export";
			}
		}
		
		
		// This search is always redirected to its archive-handling variant. That variant's
		// argument list gets "true" inserted first and an empty string appended after the request
		// arguments, uid included.
		if (strMethodName.trim().equalsIgnoreCase("searchForProcessInstanceVariables")){
			strMethodName += "HandleArchive";
		}
		List<String> parametersGot = getParameters(request);
		
		if (strMethodName.trim().equalsIgnoreCase("searchForProcessInstanceVariablesHandleArchive")){
			parametersGot.add(0, "true");
			parametersGot.add("");
		}
		
		Context jndiContextGot = JNDIHelper.getJNDIContext(request);
		objectData = JNDIHelper.performeSessionBeanMethod(strClassName, strMethodName, parametersGot, jndiContextGot);
		
		if (objectData != null){
			request.setAttribute(strRETURNTYPE, objectData.getClass());
		}else{
			request.setAttribute(strRETURNTYPE, "void");
		}
		return objectData;
	}
	
	/**
	 * Builds a document whose root is Envelope and adds one marshalled child per result; a null
	 * result leaves Envelope empty. Collections of BasicEntity subtypes use a context for the
	 * element class, collections of WSEntity subtypes use a context for WSEntity itself, and any
	 * other or undeterminable element type leaves Envelope empty. JAXB or parser errors are only
	 * logged, so the caller may get a partly filled document, or null if the builder cannot be
	 * created.
	 */
	protected final Document transformJaxB (HttpServletRequest request, Object objectData){
		Document xmlDocument = null;
		getFields(request);
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			xmlDocument = dbf.newDocumentBuilder().newDocument();  
	        Element envelopeElement = xmlDocument.createElement("Envelope");

	        xmlDocument.appendChild(envelopeElement);
	        
	        if (objectData != null){
	        	if (Collection.class.isAssignableFrom(objectData.getClass())){
	        		
	        		Class classGot = ReflectionHelper.getGenericClass((Collection) objectData);
	        		if (classGot != null && BasicEntity.class.isAssignableFrom(classGot)){
	        			// create a JaxB node per collection element
	        			JAXBContext jc = JAXBContext.newInstance(classGot);
	        			Marshaller m = jc.createMarshaller();
	        			for (Object entity:(Collection)objectData){
	        				// Each entity is marshalled into a detached scratch element, and a
	        				// deep copy of the produced node is moved into Envelope; the scratch
	        				// element itself is never added to the document.
	        				Element returnElement = xmlDocument.createElement("return");
	        				m.marshal(entity,returnElement);
	        				envelopeElement.appendChild(returnElement.getFirstChild().cloneNode(true));
	        			}
	            	}else if (classGot != null && WSEntity.class.isAssignableFrom(classGot)){
	        			// create a JaxB node per collection element
	        			JAXBContext jc = JAXBContext.newInstance(WSEntity.class);
	        			Marshaller m = jc.createMarshaller();
	        			for (Object entity:(Collection)objectData){
	        				Element returnElement = xmlDocument.createElement("return");
	        				m.marshal(entity,returnElement);
	        				envelopeElement.appendChild(returnElement.getFirstChild().cloneNode(true));
	        			}
	            	}
	        	}else{
	        		// A single non-collection object gets a context built for its own runtime
	        		// class.
	        		JAXBContext jc = JAXBContext.newInstance(objectData.getClass());
	            	Marshaller m = jc.createMarshaller();
	        		Element returnElement = xmlDocument.createElement("return");
					m.marshal(objectData,returnElement);
					envelopeElement.appendChild(returnElement.getFirstChild().cloneNode(true));
	        	}

	        }
		} catch (JAXBException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (ParserConfigurationException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		    
		return xmlDocument;
	} 
	
	protected abstract Document transformHook (Document xmlData, Object objectData, HttpServletRequest request);

	public abstract void transformeXSLTAndFinish(HttpServletResponse response, Document xmlData, URL xsltUrl);
	
	public void doExecute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try{
				Object objectData = getObjectData(request);
				
				// A null result is answered through sendError with status 200 and a fixed success
				// message rather than a body.
				if (objectData != null){
					
					if (!String.class.isAssignableFrom(objectData.getClass())){
						Document xmlData = transformJaxB(request, objectData);
		
						xmlData = transformHook(xmlData, objectData, request);
						
						transformeXSLTAndFinish(response, xmlData, getXsltUrl());
		
					}else{
						writeStringAndFinish(objectData.toString(), response);
					}
					
				}else{
					response.sendError(HttpServletResponse.SC_OK, "Method successfully performed / der Aufruf war erfolgreich");
				}
		}catch(LoomException e){
			// A LoomException from any step becomes a 404 with the text Bean not found.
			response.setContentType("text");
			response.setHeader("Content-Disposition", "");
			response.setStatus( HttpServletResponse.SC_NOT_FOUND );
		    response.sendError( HttpServletResponse.SC_NOT_FOUND, "Bean not found");
	    }
		catch (Throwable e) {
			// Any other failure is logged with its whole cause chain, each level giving exception
			// class, target class.method, argument list and message; the client only receives a
			// generic plain-text line.
			logger.error("", e);
			response.setContentType("text/plain");
			response.setHeader("Content-Disposition", "");
			String strClassName = getFullQualifiedClassName(request);
			String strMethodName = getIdentifier(request);
			List<String> params = getParameters(request);
			String strMessage = "";
			
			do{
				strMessage += e.getClass().getName() + " for " + strClassName + "." + strMethodName+"[";
				
				for (String strParameter:params){
					strMessage += strParameter+"; ";
				}
				
				strMessage += "]: "+e.getMessage() + "\n\n";
	
				e = e.getCause();
				
			}while(e != null);
			
		    logger.error(strMessage);
		    response.getWriter().write("Error while performing the requested method");
		}
	}
	
	/**
	 * Encodes the string with the platform default charset through String.getBytes().
	 */
	private void writeStringAndFinish(String strContent, HttpServletResponse responseGot) throws IOException{
		responseGot.setContentType("text/plain");
		responseGot.getOutputStream().write(strContent.getBytes());
	}
	
	
	/**
	 * GET and POST both run JNDIHelper.initEJBs on this servlet before dispatching, so the two
	 * methods behave the same.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JNDIHelper.initEJBs(this, request);
		this.doExecute(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JNDIHelper.initEJBs(this, request); 
		this.doExecute(request, response);
	}

	public void init() throws ServletException {
		super.init();
	}
}
