/*
 * Returns the current client configuration as a JavaScript snippet that defines a `client` object,
 * even though the content type is set to JSON. dogetdefaultconfig looks up the earliest-created
 * client named "super". If there is none, it builds an in-memory client whose profile is filled
 * from the default configuration. jsonBuilder then adds version, revision, search and license data
 * to the profile values, and encode URL-encodes every value word by word before it is placed in a
 * single-quoted literal.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.license.LicenseManager;
import com.solsarel.license.enums.LicenseFeature;
import com.solsarel.servlets.beans.ClientConfigurationServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Stateless
public class ClientConfigurationServletImpl implements ClientConfigurationServlet {
	
	/**
	 * Used only to build and run the criteria query for the super client.
	 */
	@PersistenceContext(unitName="dooris-portal")
	private 	EntityManager 					entityManager;
	
	/**
	 * Supplies the license customer name, expiry date and current status written into the snippet.
	 */
	@EJB
	LicenseManager  licenseManager;
	
	public void setHttpServlet(HttpServlet httpServlet) {
		this.httpServlet = httpServlet;
	}

	public HttpServlet getHttpServlet() {
		return this.httpServlet;
	}
	/**
	 * Stored and returned by the accessors above; the request handling here does not read it.
	 */
	public HttpServlet httpServlet;
	
	@Override
	public void dogetdefaultconfig	(HttpServletRequest request,
									 HttpServletResponse response) {
		
		// Set before the writer is obtained below, because the servlet API ignores content type
		// changes made after getWriter.
		response.setContentType("application/json");

		//load information from the super client
		
		CriteriaBuilder criteriaBuilder = entityManager.getEntityManagerFactory().getCriteriaBuilder();
		CriteriaQuery<Client> 	criteriaQuery 	= criteriaBuilder.createQuery(Client.class );
		Root<Client> root = criteriaQuery.from(Client.class);
		criteriaQuery.where(criteriaBuilder.equal(root.get("name"), "super"));
        // Ascending creation time together with setMaxResults(1) picks the oldest client named
        // "super", so duplicates do not make getSingleResult fail.
        criteriaQuery.orderBy(new Order[]{criteriaBuilder.asc(root.get("creationTimeStamp"))});
        Client superClient 				= null;
        try {

        	//load super client
			superClient 			= 	entityManager
										.createQuery				(criteriaQuery)
										.setFirstResult				(0)
										.setMaxResults				(1)
				                    	.getSingleResult			();

		} catch (NoResultException e) {
			
			//if no super client can be found, extract from config
			
			superClient = new Client();
			// Only four profile fields are filled, so environment stays null and encode turns it
			// into an empty string.
			ClientProfile superClientProfile = new ClientProfile();
			superClient		 			.setClientProfile			(superClientProfile);
			// Reloads the configuration before the fallback values are read; the version and
			// revision lookups in jsonBuilder do not reload it.
			DefaultConfiguration.reloadProperties();
			superClientProfile			.setOemName					(DefaultConfiguration.getPropertyValue("oem-name"));
			superClientProfile			.setTheme					(DefaultConfiguration.getPropertyValue("theme"));
			superClientProfile			.setClientSlogan			(DefaultConfiguration.getPropertyValue("client-slogan"));
			superClientProfile			.setLinkManufacturerLogo	(DefaultConfiguration.getPropertyValue("manufacturer"));
		}
		try {
			PrintWriter out = response.getWriter();
			// jsonBuilder's UnsupportedEncodingException is a subclass of IOException, so the
			// catch below handles it too.
			out.print(jsonBuilder(superClient));
			out.flush();
		} catch (IOException e) {
	    	e.printStackTrace();
	    }
	}
	/**
	 * Produces text of the form `var client = {oemName: '...', ..., 'login-provider-host':
	 * '...'};`, so every value except searchMinLength becomes a quoted string in the script.
	 */
	private String jsonBuilder(Client superClient) throws UnsupportedEncodingException{
		
		ClientProfile clientProfile = superClient.getClientProfile();
		
		String licenseCustomer = licenseManager.getStringValue(LicenseFeature.CUSTOMER_NAME);
		String licenseExpiryDate = licenseManager.getStringValue(LicenseFeature.EXPIRY_DATE);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("var client = {");
		sb.append("oemName: '"		 		+ encode(clientProfile.getOemName())					+ "',");
		sb.append("theme: '"		 		+ encode(clientProfile.getTheme())						+ "',");
		sb.append("environment: '"		 	+ encode(clientProfile.getEnvironment())				+ "',");
		sb.append("clientSlogan: '"			+ encode(clientProfile.getClientSlogan())				+ "',");
		sb.append("manufacturer: '"	 		+ encode(clientProfile.getLinkManufacturerLogo())		+ "',");
		sb.append("version: '" 				+ encode(DefaultConfiguration.getPropertyValue("version"))		+ "',");
		sb.append("revision: '" 			+ encode(DefaultConfiguration.getPropertyValue("revision"))		+ "',");
		// Left unquoted so the script sees a number, for example `searchMinLength: 3,`.
		sb.append("searchMinLength: " 		+ encode(DefaultConfiguration.getPropertyValue("search-min-length"))+ ",");
		sb.append("licenseStatus: '"		+ encode(licenseManager.getCurrentLicenseStatus().toString())		+ "',");
		sb.append("licenseCustomer: '"		+ encode(licenseCustomer)								+ "',"); 
		sb.append("licenseExpiryDate: '"	+ encode(licenseExpiryDate)								+ "',");
		// The key is quoted because hyphens are not allowed in a bare identifier, and it has no
		// trailing comma because it is the last entry.
		sb.append("'login-provider-host': '"+ encode(DefaultConfiguration.getPropertyValue("login-provider-host"))+"'");
		sb.append("};"); 
		
		return sb.toString();
	}
	
	/**
	 * Returns "" for null, splits on single spaces, URL-encodes each piece as UTF-8 and rejoins
	 * the pieces with spaces, so spaces stay literal instead of becoming '+'. For example "Fast &
	 * easy" becomes "Fast %26 easy", and a quote becomes %27, so no value can close the
	 * surrounding single quotes. trim drops the space appended after the last piece.
	 */
	private String encode(String text) throws UnsupportedEncodingException {
		
		if (text == null){
			return "";
		}
				
		StringBuilder sb = new StringBuilder();
		for(String s:text.split(" ")){
			sb.append(URLEncoder.encode(s, "UTF-8") + " ");
		}
		return sb.toString().trim();
	}
}
