/*
 * Turns a request into a reflective call on a session bean chosen by the servlet's init
 * parameters. doExecute derives a "do" method name from the last URI segment or the task parameter
 * and looks up the bean through getSessionBean. It then runs the inherited multipart and JAXB
 * preparation and installs JBoss security credentials when present. Next it invokes the method
 * with the request and response and invalidates any session that existed beforehand. Exceptions
 * are mapped to HTTP status codes, and respondCustomizedError renders one case through an HTML
 * template on disk.
 */
package com.solsarel.servlets;

import com.solsarel.util.JNDIHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.ejb.EJBAccessException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.security.SecurityContextAssociation;
import org.jboss.security.plugins.JBossSecurityContext;

public class ManagedServlet extends BasicServlet {

	private Log logger = LogFactory.getLog(this.getClass());
	
	private static final long serialVersionUID = 274773275342040811L;

	/**
	 * Init parameters holding the bean's JNDI name and the fully qualified interface class used to
	 * look it up.
	 */
	public static final String strPARAMETER_JNDI_NAME = "JNDI-NAME";
	public static final String strPARAMETER_JNDI_INTERFACE = "JNDI-INTERFACE";
	
	protected void doExecute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		try{ 
			// Fetched without creating a session, so only a session that existed before the call
			// is invalidated afterwards.
			HttpSession session = request.getSession(false);
			String strMethodName = "";
			
			String uri = request.getRequestURI(); 
			// The limit -1 keeps a trailing empty segment, so a URI ending in a slash yields an
			// empty file name and falls back to the task parameter. Otherwise "/portal/Upload.jsp"
			// gives "Upload" and the method doUpload.
			String[] uriAr = uri.split("/", -1);
			String strFileName = uriAr[uriAr.length-1];
			
			strFileName = strFileName.split("\\.")[0];
			
			if (strFileName != null && !strFileName.equalsIgnoreCase("")){
				strMethodName = "do"+strFileName;
			}else{
				// A missing task parameter yields "donull", whose lookup throws
				// NoSuchMethodException and ends in a 400 unless the bean defines that method.
				strMethodName = "do"+request.getParameter("task");
			}
			Class[] classParameterTypes = new Class[] {HttpServletRequest.class, HttpServletResponse.class};
			Object[] oParameterValues = new Object[] {request,response};
			
			Object servletSessionBean = getSessionBean(request);

			// Class.getMethod finds only public methods, inherited ones included, taking exactly
			// (HttpServletRequest, HttpServletResponse).
			Method method = servletSessionBean.getClass().getMethod(strMethodName, classParameterTypes);

			if (method == null){
				method = this.getClass().getDeclaredMethod(strMethodName, classParameterTypes);
			}
			method.setAccessible(true);
			
			try {
				// performe multipart request
				performeMultipartRequest(request, response);
				// performe jaxb entity
				performeJaxBEntity(request, response);
			    
				String[] cred = JNDIHelper.getCredentials(request);
				// Only when both user name and credential are present is a JBoss security context
				// named loom bound to the current thread, with that principal and credential,
				// before the bean call.
				if (cred[0] != null && cred[1] != null) {
					JBossSecurityContext jsc = new JBossSecurityContext("loom");
				    SecurityContextAssociation.setSecurityContext(jsc);
					SecurityContextAssociation.setPrincipal(new Principal() {
						@Override
						public String getName() {
							return cred[0];
						}
					});
					SecurityContextAssociation.setCredential(cred[1]);
				}
				
				method.invoke(servletSessionBean, oParameterValues);
				
				if (session != null) {
					// Invalidation can fail when the bean has already ended the session, so that
					// failure is only logged.
					try {
						session.invalidate(); // try to invalidate a session if
												// it is there
					} catch (Exception e) {
						logger.warn("session already invalidated");
						// nothing to do, the session may be already has been
						// invalidated
					}
				}
			} catch (FileUploadBase.SizeLimitExceededException e) {
				try {
					response.setContentType("text/html");
					// The actual size is shown with two decimals and the limit in whole megabytes
					// by integer division: 15728640 of 10485760 bytes prints 15.00 MB (max: 10
					// MB).
					long bytes = e.getActualSize();
					double megaBytes = (bytes / 1048576.0);
					response.getWriter().write(
							"[ERROR] msgMaxUploadSizeExceeded "
									+ String.format("%.2f", megaBytes) + " MB (max: "
									+ e.getPermittedSize() / 1024 / 1024
									+ " MB)");

				} catch (IOException e1) {
					e1.printStackTrace();
				}

			} catch (FileUploadBase.FileSizeLimitExceededException e) {
				// A per-file limit breach is reported the same way, with the offending file name
				// added.
				response.setContentType("text/html");
				long bytes = e.getActualSize();
				double megaBytes = (bytes / 1048576.0);
				response.getWriter().write(
						"[ERROR] msgMaxSizePerFileExceeded " + String.format("%.2f", megaBytes)
								+ " MB (max: "
								+ e.getPermittedSize() / 1024 / 1024 + " MB)\nFile: " + e.getFileName());
			}
		}catch(SecurityException e){
			// Security and access failures map to 403, and bad arguments and unknown method names
			// map to 400.
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}catch(EJBAccessException e){
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}catch(NoSuchMethodException e){
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}catch(IllegalAccessException e){
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}catch(InvocationTargetException e){
		
			// A SecurityException two causes deep is rethrown as a new SecurityException. Because
			// it is thrown from this catch block, the sibling SecurityException handler does not
			// catch it and it leaves doExecute.
			if(e.getCause() != null && e.getCause().getCause() != null && SecurityException.class.isAssignableFrom(e.getCause().getCause().getClass())) {
				throw new SecurityException(e.getCause().getCause().getMessage());
			}
			
			e.printStackTrace();
			// Otherwise the direct cause picks the status: EJB access, security and illegal access
			// failures give 401. A cause whose text contains duplicate instancename renders the
			// HTML error template, and anything else gives 500 with the target exception's
			// message.
			if (EJBAccessException.class.isAssignableFrom(e.getCause().getClass())){	
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getTargetException().getMessage());
			} else if (SecurityException.class.isAssignableFrom(e.getCause().getClass())){				
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getTargetException().getMessage());								
			} else if (e.getCause().toString().contains("duplicate instancename")) {
				respondCustomizedError(response, "Eine Instanz mit diesem Namen ist bereits vorhanden.");
			} else if(IllegalAccessException.class.isAssignableFrom(e.getCause().getClass())){
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getTargetException().getMessage());
			} else{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getTargetException().getMessage());
			}
		}catch(Exception e){
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Reads the template from the deployed web application, located through the JBoss home and
	 * server name system properties, and joins its lines without separators. It then replaces the
	 * placeholder word Fehlermeldung with the message. If the file cannot be read, only the stack
	 * trace is printed and nothing is written to the response.
	 */
	private void respondCustomizedError(HttpServletResponse response, String strMessage) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(System.getProperty("jboss.home.dir")
								+ "/server/" + System.getProperty("jboss.server.name") + 
						"/deploy/loom.ear/loom-portal.war/custom/super/response_template.htm")));
				String line;
				StringBuffer contentOfFile = new StringBuffer();
				while ((line = br.readLine()) != null) {
					contentOfFile.append(line);
				}
				String content = contentOfFile.toString();
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				content = content.replace("Fehlermeldung", strMessage);
				out.println(content);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Both init parameters are required, since the interface name goes straight to Class.forName.
	 * After the JNDI lookup, a public field named httpServlet on the returned object, if any, is
	 * set to this servlet. getField sees only public fields, and any failure is logged at debug
	 * level and ignored.
	 */
	private Object getSessionBean(HttpServletRequest request) throws NamingException, ClassNotFoundException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		Object sessionBean = null;
		Class interfaceGot;
		
		String strJndiName = this.getInitParameter(strPARAMETER_JNDI_NAME);
		String strJndiInterfaceName = this.getInitParameter(strPARAMETER_JNDI_INTERFACE);
		interfaceGot  = Class.forName(strJndiInterfaceName);

	    Context ctx = null;
 
	    ctx  = JNDIHelper.getJNDIContext(request);
	    sessionBean = JNDIHelper.getJNDIObject(interfaceGot, strJndiName, ctx);
	    
	    try{
	        Field field = sessionBean.getClass().getField("httpServlet");
	        field.setAccessible(true);
	        field.set(sessionBean, this);
	    }catch (Throwable e){
	    	logger.debug("Can't get field 'httpServlet'", e);
	    }
	    
		return sessionBean;
	}
}
