/*
 * Handles the GET that follows a SAML login. It gathers the session's attributes plus the
 * principal's name, then either redirects to a configured registration form or renders the
 * classpath template index.htm with its placeholders filled. The page carries the attributes as
 * Base64 text with a SHA-256 value over username, configured salt and that text, so a receiver
 * holding the same salt can recompute and compare it. In both branches the session is invalidated
 * at the end.
 */
package com.solsarel.servlet.saml;

import com.solsarel.DefaultConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private Log logger = LogFactory.getLog(this.getClass());
	

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { 
	}


	/**
	 * Flattens the session attribute map to one value per key. When a key holds several values,
	 * each put overwrites the last, so only the final one survives. An existing session is
	 * required, and every value must be a String or the cast fails.
	 */
	private Map<String,String> getSAMLAttributes(HttpServletRequest request) {
		Map<String,String> resMap=new HashMap<>();
		@SuppressWarnings("unchecked")
		Map<String,List<Object>>sessionMap=(Map<String,List<Object>>)request.getSession(false).getAttribute("SESSION_ATTRIBUTE_MAP");
		if(sessionMap!=null){
			for(String one:sessionMap.keySet()){
				
				List<Object> values= sessionMap.get(one);
				
				if(values!=null){
					for(Object val:values){
						resMap.put(one,(String)val);
						logger.debug(one+": "+val);
					}
				}
			}
		}
		return resMap;
	}
 
	
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String,String> dataMap=getSAMLAttributes(req);
		
		String username=req.getUserPrincipal().getName();
		
		dataMap.put("Username",username);
		
		//check for action
		String actionParam=req.getParameter("action");
		// Matches "register" ignoring case; any other value, or no parameter, renders the page.
		if("register".equalsIgnoreCase(actionParam)){
			//redirect to the registration form
			String path=DefaultConfiguration.getPropertyValue("registrationForm");
			if(StringUtils.isNotEmpty(path)){
				// Joins the username with "&" when the configured path already has a query,
				// otherwise starts one with "?".
				if(path.contains("?")){
					path+="&username="+username;
				}else{
					path+="?username="+username;
				}
				resp.sendRedirect(path);
			}else{
				resp.getWriter().println("Invalid url of registration form");
			}
		}else{
		
			resp.setContentType("text/html;charset=UTF-8");
			
			StringBuilder sbData=new StringBuilder();
			// Builds "key:value;" pairs in HashMap order, so Username=ann and mail=a@b give
			// "Username:ann;mail:a@b;" before the trailing ";" is cut. Username is always present,
			// so there is always a ";" to remove.
			for(String one:dataMap.keySet()){
				sbData.append(one).append(":").append(dataMap.get(one)).append(";");
			}
			//delete the last ";";
			sbData.delete(sbData.length()-1,sbData.length());
			
			//base64 encode
			String data=sbData.toString();
			String encodedData = new String(DatatypeConverter.printBase64Binary(data.getBytes()));
			
			//hash the username + salt + base64;
			String USALT=DefaultConfiguration.getPropertyValue("ssoSalt","CHANGE_ME_SALT");
			// The hash covers the Base64 text rather than the raw pairs, so a receiver can check
			// it against exactly the string it was given.
			String hashedSamlData=DigestUtils.sha256Hex((username+USALT+encodedData).getBytes());
			
			String url="http";
			if(req.getProtocol().toLowerCase().indexOf("https")>-1){
				url=url.concat("s");
			}
			
			String page="";
			if(StringUtils.isNotBlank(req.getQueryString())){
				page="?"+req.getQueryString();
			}
			
			BufferedReader in = new BufferedReader(
                    new InputStreamReader(LoginServlet.class.getClassLoader().getResourceAsStream("index.htm")));
            String inputLine;
    
            // readLine strips line terminators and none are written back, so the template goes out
            // as one line. The Base64 and hex values are inserted unescaped because their
            // characters need no HTML escaping.
            while ((inputLine = in.readLine()) != null) {
                if(inputLine.indexOf("${ssoUserName}")>-1){
                	inputLine=inputLine.replace("${ssoUserName}",StringEscapeUtils.escapeHtml(username));
                }
                if(inputLine.indexOf("${ssoDetails}")>-1){
                	inputLine=inputLine.replace("${ssoDetails}",encodedData);
                }
                if(inputLine.indexOf("${ssoTargetParameters}")>-1){
                	inputLine=inputLine.replace("${ssoTargetParameters}",StringEscapeUtils.escapeHtml(page));
                }
                if(inputLine.indexOf("${ssoValidation}")>-1){
                	inputLine=inputLine.replace("${ssoValidation}",hashedSamlData);
                }
                resp.getWriter().write(inputLine);
            } 
            in.close();
		}
		
		//clear the session
		req.getSession(false).invalidate();
	} 
	
	 
}
