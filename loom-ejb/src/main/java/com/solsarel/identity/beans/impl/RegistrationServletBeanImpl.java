/*
 * Handles three servlet-driven steps of self-registration: creating an unconfirmed user and
 * emailing an activation link, activating that user with a new client and default roles, and
 * confirming a plain registration by key. doSignavioRegistration persists the user through
 * readUserData and mails a link whose pid carries the Base64 password and the registration key.
 * doSignavioActivation splits that pid again, gives the user a client from getFreeClientForCompany
 * and registers them with the external server through registerUserToSignavio. All three finish by
 * sending a redirect built from DefaultConfiguration properties, and the registration key is the
 * state that links the two requests.
 */
package com.solsarel.identity.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.SystemManager;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.beans.RegistrationServletBean;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.util.JNDIHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.naming.Context;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.security.Base64Encoder;

/**
 * Stateless, so no per-caller state is kept between calls; each request works only through the
 * injected entity manager and mail bean.
 */
@Stateless
public class RegistrationServletBeanImpl implements RegistrationServletBean {
	
	private Log logger = LogFactory.getLog(getClass());
	
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	
	@EJB
	private LoomEmailManager loomEmailManager;
	
	@Override
	public void doConfirmRegistration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String strReport = "Registration ";
		
		// The key is the second-to-last path segment: "/loom-portal/registration/ABC123/confirm"
		// becomes "/loom-portal/registration/ABC123" and then "ABC123". The URI must contain a
		// slash, or substring(0, -1) throws.
		String strRegistrationCode = request.getRequestURI();
		strRegistrationCode = strRegistrationCode.substring(0,strRegistrationCode.lastIndexOf("/"));
		strRegistrationCode = strRegistrationCode.substring(strRegistrationCode.lastIndexOf("/") + 1);
		
		String registrationHash = "";
		
		// The key is empty when that segment is empty, as in "/x//". Then nothing is looked up and
		// the redirect gets an empty hash.
		if ((strRegistrationCode != null) && (!"".equalsIgnoreCase(strRegistrationCode))) {
			Query query = entityManager.createQuery("select o from "
					+ User.class.getName() + " o where o.registrationKey = :registrationKey");
			query.setParameter("registrationKey", strRegistrationCode);
			try {
				// getSingleResult throws NoResultException when no user has this key, which is
				// caught below. If the key matched several users, the exception would propagate
				// instead.
				User user = (User) query.getSingleResult();
				
				if (user != null) {
					// The user is a managed entity, so the changed flag is written when the
					// container transaction commits, with no explicit merge.
					user.setConfirmed(true);
				}
				strReport = strReport + "successfuly!\n";
				
				byte[] bytes = (user.getEmail().trim() + ":" + user.getPassword().trim()).getBytes();
				registrationHash = new String(new org.apache.commons.codec.binary.Base64().encode(bytes));
			} catch (NoResultException e) {
				strReport = strReport + "not successfuly!\n";
			}
		} else {
			strReport = strReport + "not successfuly!\n";
		}
		
		response.sendRedirect(DefaultConfiguration.getPropertyValue("registration-redirect") + registrationHash);
	}
	
	@Override
	public void doSignavioActivation(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The admin user's credentials open a JNDI context, and both managers below are looked up
		// through it.
		User userAdmin = (User) entityManager.createQuery("SELECT u FROM " + User.class.getName() + " u WHERE email = :email").setParameter("email", "admin@super" + SystemManagerImpl.CLIENT_EMAIL_SUFFIX).getSingleResult();
		Context jndiContext = JNDIHelper.getJNDIContext(userAdmin.getEmail(), userAdmin.getPassword());
		IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		SystemManager systemManager = JNDIHelper.getJNDIObject(SystemManager.class, jndiContext);
		// pid has the form "<base64 password>;<registration key>"
		String strPID = request.getParameter("pid");
		
		// pid must be non-null and contain ";", or these lines throw. The container has already
		// URL-decoded the parameter, so the first part is the raw Base64 text built in
		// doSignavioRegistration.
		String strClearPassword = new String(Base64.decodeBase64(strPID.split(";")[0].getBytes()));
		String strRegistrationCode = strPID.split(";")[1];
		
		User userToActivate = null;
		if ((strRegistrationCode != null) && (!"".equalsIgnoreCase(strRegistrationCode))) {
			Query query = entityManager.createQuery("select o from "
					+ User.class.getName() + " o where o.registrationKey = :registrationKey");
			query.setParameter("registrationKey", strRegistrationCode);
			// Throws when no user has the key, so userToActivate is null only when the key part is
			// empty.
			userToActivate = (User) query.getSingleResult();
		}
		
		// An already confirmed user is left unchanged, so opening the link again only redirects.
		if (userToActivate != null && (!userToActivate.isConfirmed())) {
			
			String strClientName = userToActivate.getCompany();
			Client client = getFreeClientForCompany(strClientName, systemManager);
			userToActivate.setClient(client);
			
			Set<Role> setStaticRoles = new HashSet<Role>();
			
			// Only roles with these three names that belong to the new client are loaded. Whatever
			// subset exists replaces the user's roles.
			Query q = entityManager.createQuery(
					new StringBuilder().append("SELECT role FROM ").append(Role.class.getName())
							.append(" role WHERE role.name IN ('").append("member").append("','")
							.append("processmanager").append("','")
							.append("starter").append("') AND role.client = :client").toString());
			q.setParameter("client", client);
			List<Role> lRole = q.getResultList();
			setStaticRoles.addAll(lRole);
			userToActivate.setRoles(setStaticRoles);
			userToActivate.setConfirmed(true);
			
			// Runs after the entity changes but before the redirect, so an IOException from the
			// HTTP call propagates out of this method.
			registerUserToSignavio(userToActivate, strClearPassword);
		}
		
		response.sendRedirect("http://" + DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "host") + ":" +
				DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "port") +
				"/loom-portal/index.htm?message=" + DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "signavio-welcome"));
	}
	
	
	// Creates a client named after the company, appending a counter until the name is unused
	private Client getFreeClientForCompany(String baseName, SystemManager systemManager) {
		String strClientName = null;
		// Spaces become hyphens, and a counter is appended until no client has the name: "Acme
		// Corp" tries "Acme-Corp", then "Acme-Corp1", then "Acme-Corp2". A null company name
		// throws here.
		baseName = baseName.replace(" ", "-");
		int i = 0;
		
		while (true) {
			if (i > 0) {
				strClientName = baseName + i;
			} else {
				strClientName = baseName;
			}
			
			Query q = entityManager.createQuery("select count(o) from "
					+ Client.class.getName() + " o where o.name = :name");
			q.setParameter("name", strClientName);
			if ((Long) q.getSingleResult() == 0L) {
				// The name check and the creation are separate statements, so uniqueness holds
				// only against clients that existed at query time.
				return systemManager.createClient(strClientName);
			}
			i++;
		}
	}
	
	public void registerUserToSignavio(User user, String clearPassword) throws IOException {
		// The flag is a Boolean, so null counts as not registered.
		if (user.getSignavioUser() != null && user.getSignavioUser()) {
			logger.warn(user.getEmail() + " was already registered to Signavio");
			return;
		}
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// These form fields are sent as the POST body to "/p/register" on the configured server,
		// with the clear password from the activation link.
		postParams.add(new NameValuePair("mode", "external"));
		postParams.add(new NameValuePair("serverSecurityId", DefaultConfiguration.getPropertyValue("signavio-securityid")));
		postParams.add(new NameValuePair("firstname", user.getNamefirst()));
		postParams.add(new NameValuePair("lastname", user.getNamelast()));
		postParams.add(new NameValuePair("mail", user.getEmail()));
		postParams.add(new NameValuePair("password", clearPassword));
		
		HttpClient client = new HttpClient();
		PostMethod postMethod = new PostMethod("http://" + DefaultConfiguration.getPropertyValue("signavio-server") + "/p/register");
		
		postMethod.setRequestBody(postParams.toArray(new NameValuePair[postParams.size()]));
		postMethod.setRequestHeader("accept", "application/json");
        
		client.executeMethod(postMethod);
		
		// The flag is set once executeMethod returns without throwing; the HTTP status is not
		// consulted.
		user.setSignavioUser(true);
		
		logger.warn("Registered user to signavio:" + user.getEmail());
	}
	
	/**
	 * Posts a login with tokenonly=true to "/p/login" and returns the whole response body as the
	 * token string.
	 */
	public String acquireSignavioTokenForUser(User user, String clearPassword) throws IOException {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new NameValuePair("name", user.getEmail()));
		postParams.add(new NameValuePair("password", clearPassword));
		postParams.add(new NameValuePair("tokenonly", "true"));
		
		HttpClient client = new HttpClient();
		PostMethod postMethod = new PostMethod("http://" + DefaultConfiguration.getPropertyValue("signavio-server") + "/p/login");
		
		postMethod.setRequestBody(postParams.toArray(new NameValuePair[postParams.size()]));
		
		client.executeMethod(postMethod);
		
		return postMethod.getResponseBodyAsString();
	}
	
	@Override
	public void doSignavioRegistration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		User userAdmin = (User) entityManager.createQuery("SELECT u FROM " + User.class.getName() + " u WHERE email = :email").setParameter("email", "admin@super" + SystemManagerImpl.CLIENT_EMAIL_SUFFIX).getSingleResult();
		Context jndiContext = JNDIHelper.getJNDIContext(userAdmin.getEmail(), userAdmin.getPassword());
		
		// read out parameter password for later use
		String strPassword = request.getParameter("password");
		
		IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		User registeredUser = null;
		try {
			registeredUser = readUserData(request, identityManager);
		} catch (LoomException e) {
			response.sendRedirect("http://" + DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "host") + ":" +
					DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "port") +
					"/loom-portal/registration.htm?message=Ein%20Benutzer%20mit%20der%20angegebenen%20Email%20wurde%20bereits%20erstellt%20bitte%20wenden%20sie%20sich%20an%20den%20Administrator%20wenn%20sie%20ihr%20Passwort%20vergessen%20haben.");
			return;
		}
		
		String strContent = DefaultConfiguration.getPropertyValue("signavio-registration");
		String strSubject = "Aktivierung ihres TIM - Signavio Accounts";
		// The link's pid is the URL-encoded Base64 password, then ";", then the new registration
		// key. doSignavioActivation splits it in that order.
		String strLink = "http://" + DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "host") + ":" +
				DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "port") +
				"/loom-portal/registration/SignavioActivation?pid=" + URLEncoder.encode(Base64Encoder.encode(strPassword), "UTF-8") + ";" + registeredUser.getRegistrationKey();
		// String.replace swaps every occurrence of each placeholder in the configured template.
		strContent = strContent.replace("[Link]", strLink);
		strContent = strContent.replace("[Name]", registeredUser.getNamefirst() + " " + registeredUser.getNamelast());
		
		SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();
		
		EMailMessageDto emailMessageDto = new EMailMessageDto();
		// The sender is the current client profile's default address.
		emailMessageDto.setFrom(clientProfile.getDefaultEmail());
		emailMessageDto.addContactTo(registeredUser.getEmail());
		emailMessageDto.setSubject(strSubject);
		emailMessageDto.setContent(strContent);
		
		loomEmailManager.sendEMail(emailMessageDto);
		
		response.sendRedirect("http://" + DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "host") + ":" +
				DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "port") +
				"/loom-portal/index.htm?message=Ihre%20Registrierung%20war%20erfolgreich%2C%20sie%20werden%20in%20Kuerze%20eine%20Mail%20mit%20ihren%20Zugangsdaten%20sowie%20einem%20Aktivierungslink%20erhalten%2E");
		
	}
	
	private User readUserData( HttpServletRequest request, IdentityManager identityManager ) {
		
		String strUsername = request.getParameter("username");
		String strCompany = request.getParameter("corporation");
		String strPassword = request.getParameter("password");
		String strEmail = request.getParameter("email");
		String strFirstname = request.getParameter("namefirst");
		String strLastname = request.getParameter("namelast");
		// A random UUID serves as the registration key later matched by doConfirmRegistration and
		// doSignavioActivation.
		String strRegistrationKey = UUID.randomUUID().toString();
		
		// The email must be unused; a count above zero aborts before any user is created.
		if ((Long) entityManager.createQuery("SELECT count(i) FROM " + User.class.getName()
				+ " i where i.email = :email").setParameter("email", strEmail).getSingleResult() > 0) {
			throw new LoomException("User with given E-Mail already existing");
		}
		
		User user = identityManager.createUser(strUsername, strEmail, strPassword, new Locale("de"));
		// The fields passed to createUser are set again on the returned user, along with the name,
		// company and key, before persisting.
		user.setEmail(strEmail);
		user.setNamefirst(strFirstname);
		user.setNamelast(strLastname);
		user.setCompany(strCompany);
		user.setPassword(strPassword);
		user.setRegistrationKey(strRegistrationKey);
		// The user stays unconfirmed until the activation or confirmation link sets the flag.
		user.setConfirmed(false);
		
		entityManager.persist(user);
		return user;
	}
}
