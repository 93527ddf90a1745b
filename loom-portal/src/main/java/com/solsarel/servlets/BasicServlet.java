/*
 * Routes every GET and POST to a subclass handler method whose name is "do" plus the last URI
 * segment without its extension, or "do" plus the "task" parameter when that segment is empty.
 * doExecute finds the public handler taking (request, response) and runs checkAutorisation when it
 * carries @RolesAllowed. It then initializes EJBs, turns multipart or "binary" uploads into
 * request attributes, and unmarshals any "entity" XML into a WSEntity attribute before invoking
 * the handler. Failures become HTTP error codes. doInfo and doUsage write a plain-text report of
 * the servlet context and the current request.
 */
package com.solsarel.servlets;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.HttpHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.jaxb.JAXBHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBAccessException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BasicServlet extends HttpServlet {

    // Obtained for the runtime class, so subclasses log under their own class name.
    private Log logger = LogFactory.getLog(this.getClass());

    private static final long serialVersionUID = 4398044320059668458L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doExecute(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doExecute(request, response);
    }

    // Checks only when JNDIHelper yields no generic principal: it then looks up the
    // IdentityManager bean by its JNDI name and delegates the check to it. A failed lookup becomes
    // a SecurityException, which doExecute answers with 403. When a principal is present, nothing
    // is checked here.
    protected void checkAutorisation(Method method, HttpServletRequest request) throws SecurityException {

        Principal genericPrincipal = JNDIHelper.getGenericPrincipal(request);

        if (genericPrincipal == null) {
            try {
                IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class,
                        "java:app/loom-ejb/IdentityManagerImpl", request);
                identityManager.checkAutorisation(method, request);
            } catch (NamingException e) {
                throw new SecurityException("No Principal: " + null);
            }
        }
    }

    // All errors are turned into sendError responses here rather than rethrown, so the container
    // never sees handler exceptions.
    protected void doExecute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setHeader("X-Powered-By", "loom servlet engine");

        try {

            String strMethodName = "";
            String uri = request.getRequestURI();
            // Example: "/app/svc/Info.html" splits to a last element of "Info.html", which the
            // next line cuts to "Info", giving "doInfo". The -1 limit keeps a trailing empty
            // element, so "/app/svc/" yields "".
            String[] uriAr = uri.split("/", -1);
            String strFileName = uriAr[uriAr.length - 1];
            strFileName = strFileName.split("\\.")[0];

            // An empty last segment falls back to the "task" parameter; with task=Usage this gives
            // "doUsage". Without that parameter the name becomes "donull", and the lookup fails
            // with a 400.
            if (strFileName == null || strFileName.equalsIgnoreCase("")) {
                strMethodName = "do" + request.getParameter("task");
            } else {
                strMethodName = "do" + strFileName;
            }

            Class[] classParameterTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
            Object[] oParameterValues = new Object[]{request, response};
            // getMethod sees only public methods, inherited ones included, whose parameter types
            // are exactly HttpServletRequest and HttpServletResponse; a missing one throws
            // NoSuchMethodException.
            Method method = this.getClass().getMethod(strMethodName, classParameterTypes);
            if (method == null) {
                method = this.getClass().getDeclaredMethod(strMethodName, classParameterTypes);
            }
            method.setAccessible(true);
            // Authorization runs before EJB initialization and before any request body is parsed,
            // so a rejected caller triggers neither.
            if (method.isAnnotationPresent(RolesAllowed.class)) {
                checkAutorisation(method, request);
            }

            // check EJB
            JNDIHelper.initEJBs(this, request);

            // file upload
            performeMultipartRequest(request, response);

            // jaxb
            performeJaxBEntity(request, response);

            // By this point EJBs are set up and the upload and entity attributes are in place for
            // the handler to read.
            method.invoke(this, oParameterValues);

        } catch (SecurityException e) {
            // Security and EJB access failures map to 403. IllegalAccessException also maps to
            // 403, and bad arguments or unknown handler names map to 400.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (EJBAccessException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (IllegalAccessException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (InvocationTargetException e) {
            // An exception thrown inside the handler arrives wrapped; it is logged and answered
            // with 500, as is any other exception, including a failed entity parse.
            logger.error(ExceptionLogHelper.formatException(e), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } catch (Exception e) {
            logger.error(ExceptionLogHelper.formatException(e), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    // Stores the parsed WSEntity under the same "entity" name it was read from; an absent value
    // leaves the request untouched.
    protected void performeJaxBEntity(HttpServletRequest request, HttpServletResponse response) {

        String strEntity = (String) HttpHelper.getAtributeParameter("entity", request);
        WSEntity wsEntity = null;
        if (strEntity != null) {
            try {
                // getBytes uses the platform default charset, so the XML is decoded with that
                // charset.
                ByteArrayInputStream bais = new ByteArrayInputStream(strEntity.getBytes());
                logger.warn(new String(strEntity.getBytes()));
                wsEntity = JAXBHelper.unmarshall(WSEntity.class, bais);
                request.setAttribute("entity", wsEntity);
            } catch (JAXBException e) {
                throw new LoomException("unable to parse the given WSEntity XML", e);
            }
        }
    }

    // Always sets "is_multipart_content", except when preparing a "binary" upload throws
    // IOException, which is only logged. For real multipart requests, form fields become String
    // attributes, and the whole item list, files and fields alike, is stored under
    // "file_upload_list".
    protected void performeMultipartRequest(HttpServletRequest request, HttpServletResponse response) throws FileUploadException {

        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {

            request.setAttribute("is_multipart_content", true);

            ServletFileUpload upload = getServletFileUpload();

            List<FileItem> listFileItems = upload.parseRequest(request);

            for (FileItem fileItem : listFileItems) {

                if (fileItem.isFormField()) {
                    String strFieldName = fileItem.getFieldName();
                    // Field bytes are decoded with the platform default charset.
                    String strFieldValue = new String(fileItem.get());
                    request.setAttribute(strFieldName, strFieldValue);
                }

            }

            request.setAttribute("file_upload_list", listFileItems);

        } else {// Workaround
            // A request that is not multipart but carries a "binary" value is rewritten by
            // HttpHelper into a file upload named "file" with the given "contenttype".
            String strBinary = (String) HttpHelper.getAtributeParameter("binary", request);
            if (strBinary != null) {
                // not a standard multipart request: prepare the request as a file upload
                try {
                    String strFileName = "file";
                    String strContentType = (String) HttpHelper.getAtributeParameter("contenttype", request);
                    HttpHelper.prepereRequestForPostFileUpload(request, strBinary, strContentType, strFileName);
                    request.setAttribute("is_multipart_content", true);
                } catch (IOException e) {
                    logger.error(ExceptionLogHelper.formatException(e), e);
                }
            } else {
                request.setAttribute("is_multipart_content", false);
            }
        }
    }

    // Configured sizes are in megabytes: document-size-max 5 gives 5 * 1024 * 1024 = 5242880 bytes
    // per file, and upload-size-max caps the whole request the same way. The in-memory threshold
    // is read as a plain number with no scaling. A non-numeric property throws
    // NumberFormatException.
    private ServletFileUpload getServletFileUpload() {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        int iDocumentMaxUpload = (Integer.parseInt(DefaultConfiguration.getPropertyValue("document-size-max")) * 1024 * 1024);
        int iUpoloadSizeMaxUpload = (Integer.parseInt(DefaultConfiguration.getPropertyValue("upload-size-max")) * 1024 * 1024);
        factory.setSizeThreshold(Integer.parseInt(DefaultConfiguration.getPropertyValue("document-size-treshold")));
        // The context path is used as the temporary directory only if it exists as a directory on
        // disk; otherwise the factory keeps its default repository.
        String strTempDir = this.getServletContext().getContextPath();
        File tempDir = new File(strTempDir);
        if (tempDir.isDirectory()) {
            factory.setRepository(tempDir);
        }

        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setFileSizeMax(iDocumentMaxUpload);
        upload.setSizeMax(iUpoloadSizeMaxUpload);
        return upload;
    }

    // The credentials come from the servlet init parameters "name" and "pw", which replace the
    // request parameters of the same names. Each call builds a new context through JNDIHelper and
    // stores it in the session under "JNDICONTEXT", replacing any earlier one.
    protected final Context getJNDIContextByGivenPrincipal(HttpServletRequest request) throws NamingException {

        Context context = null;

        HttpSession session = request.getSession();

        context = (Context) session.getAttribute("JNDICONTEXT");

        String strPrincipal = request.getParameter("name");
        String strPassword = request.getParameter("pw");

        strPrincipal = this.getServletConfig().getInitParameter("name");
        strPassword = this.getServletConfig().getInitParameter("pw");

        context = JNDIHelper.getJNDIContext(strPrincipal, strPassword);

        session.setAttribute("JNDICONTEXT", context);

        return context;
    }

    public void init() throws ServletException {
        super.init();
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    // Builds the whole report as one string and writes it as text/plain. The report includes
    // context attributes, init parameters, request attributes, parameters and headers.
    @RolesAllowed({"administrator"})
    public void doInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String strDescription = "\n================================\n";
        strDescription += "Service Info: \n";
        strDescription += "================================\n";
        strDescription += "Service Name: " + this.getServletName() + "\n";
        strDescription += "Service Info: " + this.getServletInfo() + "\n";
        strDescription += "Context Name: " + this.getServletContext().getServletContextName() + "\n";
        strDescription += "Context Path: " + this.getServletContext().getContextPath() + "\n";
        strDescription += "Attributes: " + "\n";

        Enumeration<String> enu = this.getServletContext().getAttributeNames();

        while (enu.hasMoreElements()) {
            String strAttributeName = enu.nextElement();
            strDescription += strAttributeName + " = " + this.getServletContext().getAttribute(strAttributeName) + "\n";
        }

        strDescription += "\nInit Parameter: " + "\n";
        enu = this.getServletContext().getInitParameterNames();

        while (enu.hasMoreElements()) {
            String strInitParameterName = enu.nextElement();
            strDescription += strInitParameterName + " = " + this.getServletContext().getInitParameter(strInitParameterName) + "\n";
        }

        strDescription += "\nMethods: " + "\n";
        // Lists every public method starting with "do", minus the prefix; these are the names a
        // URI segment or "task" can select, though only those with the handler signature actually
        // dispatch.
        for (Method method : this.getClass().getMethods()) {
            String strMethodName = method.getName();
            if (strMethodName.startsWith("do")) {
                strMethodName = strMethodName.substring(2);
                strDescription += strMethodName + "\n";
            }
        }

        strDescription += "\n================================\n";
        strDescription += "Request Info: \n";
        strDescription += "================================\n";
        strDescription += "Request Method        : " + request.getMethod() + "\n";
        strDescription += "Request is Multipart  : " + request.getAttribute("is_multipart_content") + "\n";
        strDescription += "Request AuthType      : " + request.getAuthType() + "\n";
        strDescription += "Request ContentType   : " + request.getContentType() + "\n";
        strDescription += "Request PathInfo      : " + request.getPathInfo() + "\n";
        strDescription += "Request Encoding      : " + request.getCharacterEncoding() + "\n";
        strDescription += "Request Protocol      : " + request.getProtocol() + "\n";
        strDescription += "Request URL           : " + request.getRequestURL() + "\n";
        strDescription += "Request Scheme        : " + request.getScheme() + "\n";
        strDescription += "Request ContentLength : " + request.getContentLength() + "\n";
        strDescription += "Request QueryString   : " + request.getQueryString() + "\n";
        strDescription += "Request Session       : " + request.getSession() + "\n";
        strDescription += "Request Session ID    : " + request.getRequestedSessionId() + "\n";
        strDescription += "Request Locale        : " + request.getLocale() + "\n";
        strDescription += "Request ServerName    : " + request.getServerName() + "\n";
        strDescription += "Request Local Address : " + request.getLocalAddr() + "\n";
        strDescription += "Request Local Name    : " + request.getLocalName() + "\n";
        strDescription += "Request Local Port    : " + request.getLocalPort() + "\n";
        strDescription += "Request RemorUser     : " + request.getRemoteUser() + "\n";
        strDescription += "Attributes: " + "\n";

        enu = request.getAttributeNames();

        while (enu.hasMoreElements()) {
            String strAttributeName = enu.nextElement();
            strDescription += strAttributeName + " = " + request.getAttribute(strAttributeName) + "\n";
        }

        strDescription += "\nParameter: " + "\n";
        enu = request.getParameterNames();

        while (enu.hasMoreElements()) {
            String strParameterName = enu.nextElement();
            strDescription += strParameterName + " = " + request.getParameter(strParameterName) + "\n";
        }

        strDescription += "\nHeaders: " + "\n";
        enu = request.getHeaderNames();

        while (enu.hasMoreElements()) {
            String strHeadersName = enu.nextElement();
            strDescription += strHeadersName + " = " + request.getHeader(strHeadersName) + "\n";
        }

        // Relies on performeMultipartRequest having set this attribute; a null value would fail on
        // unboxing.
        if ((Boolean) request.getAttribute("is_multipart_content")) {

            strDescription += "\nMultipart: " + "\n";

            List<FileItem> listFileItems = (List<FileItem>) request.getAttribute("file_upload_list");

            for (FileItem fileItem : listFileItems) {

                if (!fileItem.isFormField()) {
                    String strFileName = fileItem.getName();
                    String strContentType = fileItem.getContentType();
                    long iSize = fileItem.getSize();
                    strDescription += "FileItem: " + strFileName + " (" + strContentType + ") " + iSize + " Bytes\n";
                } else {
                    String strFieldName = fileItem.getFieldName();
                    String strFieldValue = new String(fileItem.get());
                    strDescription += "FormItem: " + strFieldName + " = " + strFieldValue;
                }

            }

        }

        response.setContentType("text/plain");
        response.getWriter().write(strDescription);

    }

    // Same report and same administrator restriction as doInfo, reachable under the name "Usage".
    @RolesAllowed({"administrator"})
    public void doUsage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        doInfo(request, response);
    }

}
