/*
 * Writes a plain-text diagnostic report about a servlet and the current request to the HTTP
 * response. doInfo reads servlet and context data from the public httpServlet field and lists this
 * bean's do-prefixed methods. It then adds the request's properties, attributes, parameters,
 * headers and, for multipart requests, the uploaded items, and writes the text in one call;
 * doUsage returns the same report. httpServlet is not assigned in this class, so it must be set
 * before doInfo runs, or the first lookup on it throws NullPointerException.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.beans.BasicServletBean;
import com.solsarel.identity.beans.IdentityManager;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@SecurityDomain(value = "loom")
public class BasicServletBeanImpl implements BasicServletBean
{
   private Log                 logger             = LogFactory.getLog(getClass());

   @PersistenceContext(unitName = "dooris-portal")
   private EntityManager       entityManager;

   @EJB
   private IdentityManager identityManager;

   // inner data .............................

   public HttpServlet httpServlet;

   // methods ...............................

   @Override
   public void doInfo(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) throws Exception
   {

      // The report is built in memory by string concatenation and written only at the end, so an
      // exception part-way leaves the response body empty.
      String strDescription = "";

      strDescription += "\n================================\n";
      strDescription += "Service Info: \n";
      strDescription += "================================\n";
      strDescription += "Service Name: " + httpServlet.getServletName() + "\n";
      strDescription += "Service Info: " + httpServlet.getServletInfo() + "\n";
      strDescription += "Context Name: " + httpServlet.getServletContext().getServletContextName() + "\n";
      strDescription += "Context Path: " + httpServlet.getServletContext().getContextPath() + "\n";
      strDescription += "Attributes: \n";

      Enumeration<String> attributeNames = httpServlet.getServletContext().getAttributeNames();
      while (attributeNames.hasMoreElements())
      {
         String strAttributeName = attributeNames.nextElement();
         // Values are appended through their toString form, and an attribute removed between
         // listing and lookup prints as null.
         strDescription += strAttributeName + " = " + httpServlet.getServletContext().getAttribute(strAttributeName) + "\n";
      }

      strDescription += "\nInit Parameter: \n";
      
      Enumeration<String> initParameterNames = httpServlet.getServletContext().getInitParameterNames();
      while (initParameterNames.hasMoreElements())
      {
         String strInitParameterName = initParameterNames.nextElement();
         strDescription += strInitParameterName + " = " + httpServlet.getServletContext().getInitParameter(strInitParameterName) + "\n";
      }
      
      strDescription += "\nMethods: \n";
      // getMethods returns the runtime class's public methods, inherited ones included, so any
      // public method whose name starts with do is listed with that prefix cut off: doInfo prints
      // as Info and doUsage as Usage.
      for (Method method : getClass().getMethods())
      {
         String strMethodName = method.getName();
         if (strMethodName.startsWith("do") == true)
         {
            strMethodName = strMethodName.substring(2);
            strDescription += strMethodName + "\n";
         }
      }

      strDescription += "\n================================\n";
      strDescription += "Request Info: \n";
      strDescription += "================================\n";
      strDescription += "Request Method        : " + httpServletRequestGot.getMethod() + "\n";
      // Prints the flag set by earlier request handling; it shows null when that attribute is
      // absent.
      strDescription += "Request is Multipart  : " + httpServletRequestGot.getAttribute("is_multipart_content") + "\n";
      strDescription += "Request AuthType      : " + httpServletRequestGot.getAuthType() + "\n";
      strDescription += "Request ContentType   : " + httpServletRequestGot.getContentType() + "\n";
      strDescription += "Request PathInfo      : " + httpServletRequestGot.getPathInfo() + "\n";
      strDescription += "Request Encoding      : " + httpServletRequestGot.getCharacterEncoding() + "\n";
      strDescription += "Request Protocol      : " + httpServletRequestGot.getProtocol() + "\n";
      strDescription += "Request URL           : " + httpServletRequestGot.getRequestURL() + "\n";
      strDescription += "Request Scheme        : " + httpServletRequestGot.getScheme() + "\n";
      strDescription += "Request ContentLength : " + httpServletRequestGot.getContentLength() + "\n";
      strDescription += "Request QueryString   : " + httpServletRequestGot.getQueryString() + "\n";
      // getSession() with no argument creates a session when the request has none, so building
      // this report can start a new session.
      strDescription += "Request Session       : " + httpServletRequestGot.getSession() + "\n";
      strDescription += "Request Session ID    : " + httpServletRequestGot.getRequestedSessionId() + "\n";
      strDescription += "Request Locale        : " + httpServletRequestGot.getLocale() + "\n";
      strDescription += "Request ServerName    : " + httpServletRequestGot.getServerName() + "\n";
      strDescription += "Request Local Address : " + httpServletRequestGot.getLocalAddr() + "\n";
      strDescription += "Request Local Name    : " + httpServletRequestGot.getLocalName() + "\n";
      strDescription += "Request Local Port    : " + httpServletRequestGot.getLocalPort() + "\n";
      strDescription += "Request RemorUser     : " + httpServletRequestGot.getRemoteUser() + "\n";
      strDescription += "Attributes: \n";

      attributeNames = httpServletRequestGot.getAttributeNames();
      while (attributeNames.hasMoreElements())
      {
         String strAttributeName = attributeNames.nextElement();
         strDescription += strAttributeName + " = " + httpServletRequestGot.getAttribute(strAttributeName) + "\n";
      }

      strDescription += "\nParameter: \n";
      Enumeration<String> parameterNames = httpServletRequestGot.getParameterNames();
      while (parameterNames.hasMoreElements())
      {
         String parameterName = parameterNames.nextElement();
         // getParameter gives only the first value of a multi-valued parameter, and getHeader
         // below likewise gives only the first of repeated headers.
         strDescription += parameterName + " = " + httpServletRequestGot.getParameter(parameterName) + "\n";
      }

      strDescription += "\nHeaders: \n";
      Enumeration<String> headerNames = httpServletRequestGot.getHeaderNames();
      while (headerNames.hasMoreElements())
      {
         String headerName = headerNames.nextElement();
         strDescription += headerName + " = " + httpServletRequestGot.getHeader(headerName) + "\n";
      }

      // The attribute is cast and unboxed here, so it must be present as a Boolean; a missing
      // value throws NullPointerException.
      if ((Boolean)httpServletRequestGot.getAttribute("is_multipart_content") == true)
      {
         strDescription += "\nMultipart: \n";
         
         // Expects file_upload_list to hold the request's parsed FileItem list whenever the
         // multipart flag is true.
         for (FileItem fileItem : (List<FileItem>)httpServletRequestGot.getAttribute("file_upload_list"))
         {
            if (fileItem.isFormField() == false)
            {
               strDescription += "FileItem: " + fileItem.getName() + " (" + fileItem.getContentType() + ") " + fileItem.getSize() + " Bytes\n";
            }
            else
            {
               // Form field bytes are decoded with the platform default charset.
               strDescription += "FormItem: " + fileItem.getFieldName() + " = " + new String(fileItem.get());
            }
         }
      }
      
      // The content type is set before getWriter is obtained, because the servlet API applies
      // encoding settings only until the writer is fetched.
      httpServletResponseGot.setContentType("txt");
      httpServletResponseGot.getWriter().write(strDescription);
   }

   @Override
   public void doUsage(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) throws Exception
   {
      // Gives the same report as doInfo, so both commands show identical output.
      doInfo(httpServletRequestGot, httpServletResponseGot);
   }
   
}
