/*
 * Authenticates a user for a JBoss security domain. The name and password come from the callback
 * handler, and several paths are tried in turn: reuse of the name already in shared state, an
 * assertion carried inside the password and checked with a salted SHA-256 value, a replay of a
 * stored login event message, an external LoginProvider, an LDAP check chosen by the client
 * profile, and finally a comparison with the stored password that a subclass supplies. initialize
 * must run first, because it reads the hashing and case options that createPasswordHash and
 * validatePassword use later. login fills the identity and credential fields that getIdentity,
 * getUsername and getCredentials return. Subclasses provide the profile lookups, the stored
 * password, the LDAP check, the per-client user map and the security manager used for the login
 * event log.
 */
package com.solsarel.security;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfileInterface;
import com.solsarel.security.beans.LoomSecurityManager;
import com.solsarel.security.providers.LoginProvider;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.security.MD5Helper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.crypto.CryptoUtil;
import org.jboss.crypto.digest.DigestCallback;
import org.jboss.dmr.ModelNode;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

/**
 * Abstract base that holds the chosen principal and raw credential between login and the later
 * calls the parent framework makes; the abstract hooks at the end must be implemented by each
 * subclass.
 */
public abstract class UsernamePasswordLoginModule extends AbstractServerLoginModule {

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Principal chosen by login; it stays null until a branch sets it, and the local password
	 * branch runs only while it is still null.
	 */
	private Principal identity;

	/**
	 * Filled only on the shared-state branch of login; it is the value written back under the
	 * password key when useFirstPass applies.
	 */
	private char[] credential;

	/**
	 * A non-null value makes login pre-hash the password through createPasswordHash; the encoding
	 * and charset options are read only when this is set.
	 */
	private String hashAlgorithm = null;

	private String hashCharset = null;

	private String hashEncoding = null;

	/**
	 * Parsed with Boolean.valueOf, so a missing option or any value other than true (in any case)
	 * means a case-sensitive comparison.
	 */
	private boolean ignorePasswordCase;

	/**
	 * Copied from the client profile during the local branch of login; its value picks the LDAP
	 * path.
	 */
	protected String authenticationType;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

		super.initialize(subject, callbackHandler, sharedState, options);

		// Check for password hashing
		hashAlgorithm = (String) options.get("hashAlgorithm");
		if (hashAlgorithm != null) {
			// The encoding defaults to BASE64 only when an algorithm is configured; without an
			// algorithm, none of these options are read.
			hashEncoding = (String) options.get("hashEncoding");
			if (hashEncoding == null) {
				hashEncoding = "BASE64";
			}

			// A null charset is passed on to CryptoUtil unchanged and only shows as {default} in
			// the trace line.
			hashCharset = (String) options.get("hashCharset");

			if (logger.isTraceEnabled()) {
				logger.trace("Password hashing activated: " + "algorithm = " + hashAlgorithm + ", encoding = " + hashEncoding + ", charset = "
						+ (hashCharset == null ? "{default}" : hashCharset) + ", callback = " + options.get("digestCallback"));
			}
		}

		String flag = (String) options.get("ignorePasswordCase");
		ignorePasswordCase = Boolean.valueOf(flag).booleanValue();
	}

	/**
	 * Returns whatever an earlier module stored under the standard name key: a String, a Principal
	 * or a User.
	 */
	public Object getPrincipal() {
		return (sharedState.get("javax.security.auth.login.name"));
	}

	public Object getPassword() {
		return (sharedState.get("javax.security.auth.login.password"));
	}

	public boolean login() throws LoginException {

		// Removes the user key from the log4j diagnostic context so that a value left on this
		// thread does not tag this attempt's log lines.
		MDC.remove("user");

		// First try the login of the parent login module
		if (super.login()) {

			// Reached when the parent module can reuse the name already in shared state; no prompt
			// is made and the password checks below are skipped.
			Object username = getPrincipal();
			if (username instanceof User) {
				identity = (Principal) username;
			} else if (username instanceof Principal) {
				identity = (Principal) username;
			} else {
				// Any other value is turned into a name with toString and wrapped through
				// createIdentity.
				String name = username.toString();
				try {
					identity = createIdentity(name);
				} catch (Exception e) {
					log.debug("Failed to create principal", e);
					throw new LoginException("Failed to create principal: " + e.getMessage());
				}
			}

			// A char[] is kept as it is, other objects are converted through toString, and null
			// leaves credential unchanged.
			Object password = sharedState.get("javax.security.auth.login.password");
			if (password instanceof char[]) {
				credential = (char[]) password;
			} else if (password != null) {
				credential = password.toString().toCharArray();
			}

			return true;
		}

		// Processing here means, that the super.login() was not successful
		super.loginOk = false;

		// From here on, the name and password are prompted through the callback handler.
		String[] info = getUsernameAndPassword();
		String username = info[0];
		String password = info[1];

		String target = null, mandant = null, validation = null;
		String password_sso = password;

		// The password may carry extra fields after the real value:
		// 'abc&client=c1&target=t&validation=h' gives mandant c1, target t, validation h, and
		// password_sso 'abc' after the split on the first ampersand.
		if (password_sso.indexOf("&client=") > -1) { // used by saml sso
			mandant = password_sso.split("&client=")[1].split("&")[0];
		}
		if (password_sso.indexOf("&target=") > -1) { // used by saml sso
			target = password_sso.split("&target=")[1].split("&")[0];
		}
		if (password_sso.indexOf("&validation=") > -1) { // used by saml sso
			validation = password_sso.split("&validation=")[1].split("&")[0];
		}
		password_sso = password_sso.split("&")[0];

		// The name logout authenticates nothing here; it flushes the authentication cache of the
		// loom security domain and then continues to the later checks, which skip the external
		// provider for this name.
		if(username.equalsIgnoreCase("logout")) {

			// flush the authentication cache of the security domain
			ModelControllerClient client = null;
			try {
				// Port 9999 is used unless the jboss-management-native-port property is set; a
				// non-numeric value throws and is only logged by the catch below.
				int portManagement = 9999;
				if (DefaultConfiguration.getPropertyValue("jboss-management-native-port") != null) {
					portManagement = Integer
							.parseInt(DefaultConfiguration.getPropertyValue("jboss-management-native-port"));
				}
				client = ModelControllerClient.Factory.create("localhost", portManagement);
				ModelNode address = new ModelNode();
				address.add("subsystem", "security");
				address.add("security-domain", "loom");
				ModelNode operation = new ModelNode();
				operation.get("operation").set("flush-cache");
				operation.get("address").set(address);
				ModelNode result = client.execute(operation);
				// Any outcome other than success becomes an exception, so that the catch logs it;
				// a failed flush never aborts the login call.
				if (!"success".equals(result.get("outcome").asString())) {
					throw new IllegalStateException("operation failed");
				}
			} catch (Throwable e) {
				logger.error(e.getMessage());
			} finally {
				// Closed in finally so the connection is released whether or not the flush
				// succeeded.
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {

			boolean samlAuthed = false;
			String uname = null;
			String email = null;

			try {
				// A name like 'c1/alice' gives mandant c1 and uname alice and overrides any client
				// field from the password; only the first two segments are used.
				if (username.contains("/")) {
					mandant = username.split("/")[0];
					uname = username.split("/")[1];
				} else {
					uname = username;
				}
				String ssoSalt = DefaultConfiguration.getPropertyValue("ssoSalt");
				// The validation field must equal the hex SHA-256 of uname, the ssoSalt property
				// and the password part, in that order; without an ssoSalt property this path
				// never succeeds.
				String hashedSamlData = DigestUtils
						.sha256Hex((uname + ssoSalt + password_sso).getBytes());
				if (ssoSalt != null && hashedSamlData.equals(validation)) {
					samlAuthed = true;
					// The password part is Base64 text of semicolon-separated key:value pairs, and
					// only the Mail entry is read; a pair without a colon throws, and the catch
					// then treats the attempt as not assertion-authenticated.
					String data = new String(DatatypeConverter.parseBase64Binary(password_sso));
					Map<String, String> assertionMap = new HashMap<>();
					String[] pairs = data.split(";");
					for (String one : pairs) {
						String[] pair = one.split(":");
						assertionMap.put(pair[0], pair[1]);
					}
					email = assertionMap.get("Mail");
				}
			} catch (Exception ex) {
				logger.debug("SAML auth check failed");
				samlAuthed = false;
			}

			if (samlAuthed) {

				try {
					// The subclass returns the users matching the assertion, keyed by client name.
					Map<String, Principal> mandantToUserMap = this.createIdentityForMandantByAssertion(mandant, uname, email);

					// Exactly one match and a name that carried a client prefix (uname differs
					// from username only then): that user becomes the identity directly.
					if (mandantToUserMap.size() == 1 && !uname.equals(username)) {
						identity = mandantToUserMap.values().iterator().next();
					} else {
						// Unless identity is still null and a target containing cba.htm was given,
						// the attempt fails and the possible choices are stored as a login event:
						// the registrationForm path when no user matches, otherwise the list of
						// clients.
						if (identity != null || target == null || target.indexOf("cba.htm") <= -1) {
							String loginEventMsg = "";

							if (mandantToUserMap.size() == 0) {
								String path = DefaultConfiguration.getPropertyValue("registrationForm");
								loginEventMsg = "redirect:" + path;
							} else {
								// Each client is written with its role names and clients are
								// separated by semicolons, e.g. c1 with roles admin and user, plus
								// c2 with role user, gives 'samlDetails:c1,admin,user;c2,user'.
								Iterator<String> iter = mandantToUserMap.keySet().iterator();

								StringBuilder sb = new StringBuilder();
								while (iter.hasNext()) {
									String strMandant = iter.next();
									sb.append(strMandant);
									User userInMandant = (User) mandantToUserMap.get(strMandant);
									for (Role role : userInMandant.getRoles())
										sb.append(",").append(role.getName());
									sb.append(";");
								}
								// Drops the trailing semicolon; the map is not empty in this
								// branch, so there is always one to remove.
								sb.delete(sb.length() - 1, sb.length());

								loginEventMsg = "samlDetails:" + sb.toString();
							}

							// The stored message is what a later attempt must send back as its
							// password to pass the samlDetails check further down.
							this.getSecurityManager().writeLoginEventLog(uname, loginEventMsg);

							loginOk = false;
							return false;

						} else {
							// With such a target, the principal name is the assertion's email,
							// prefixed by the client and a slash when a client is known.
							String finalName = email;
							if (mandant != null)
								finalName = mandant + "/" + finalName;
							identity = new SimplePrincipal(finalName);
						}
					}

					super.loginOk = identity != null;
					return loginOk;
				} catch (Exception ex) {
					// Errors here are only logged, and control falls through to the remaining
					// checks.
					logger.warn("Check for saml authenticated user failed");
				}
			}

		}

		// Second step of the flow above: a password starting with samlDetails: passes only when it
		// equals, ignoring case, the latest event logged for the user part of a 'client/user'
		// name; every other outcome ends login with false.
		if (password_sso.startsWith("samlDetails:")) {
			try {
				String[] userSplit = username.split("/");

				if (userSplit.length != 2) {
					logger.debug("Username must contain client");
				}

				else {
					String lel = this.getSecurityManager().getLatestLoginEventLog(userSplit[1]);
					if (lel.equalsIgnoreCase(password_sso)) {
						identity = this.createIdentity(username);
						logger.info("SAML Dashboard passed for " + username);
						super.loginOk = identity != null;
						return loginOk;
					}
				}

			} catch (Exception ex) {
				logger.warn(ex);
			}

			loginOk = false;
			return false;

		}

		// Check if an external login provider has the right to handle the user
		LoginProvider loginProvider = LoginProvider.getInstance();

		// The provider is skipped for logout and for user parts starting with SYS. in any case,
		// e.g. 'c1/sys.batch'.
		String tmpUser = username;
		if (tmpUser.indexOf("/") > -1)
			tmpUser = tmpUser.split("/")[1];

		if (!("logout".equalsIgnoreCase(username)) && (!tmpUser.toLowerCase().startsWith("SYS.".toLowerCase())) && (loginProvider != null)) {

			logger.warn("Using service Provider: " + loginProvider + " user: " + username);

			try {
				// The full username and the decoded password are passed; a null result means
				// failure, and a non-null name becomes the identity.
				String strUserName = loginProvider.handleAuthentication(username, password);

				identity = createIdentity(strUserName);

				super.loginOk = (strUserName != null);
				return (strUserName != null);
			} catch (Exception e) {
				String errorMessage = e.getMessage();

				// write failed login log
				this.getSecurityManager().writeLoginEventLog(username, errorMessage);

				logger.error("something went wrong on external LoginProvider: ", e);
			}
		}

		// Local authentication, reached only when no earlier branch set identity.
		if (identity == null) {

			String strLoginProvider = DefaultConfiguration.getPropertyValue("login-provider");

			// Create the user identity to be authenticated
			try {
				identity = createIdentity(username);
				ClientProfileInterface clientProfile = getConfiguration(username);
				UserProfileInterface userProfile = getUserConfiguration(username);

				if (!"logout".equalsIgnoreCase(username))
					logger.info("Login attemp of user: " + username);

				if (clientProfile != null && clientProfile.getAuthentication() != null && userProfile != null) {

					authenticationType = clientProfile.getAuthentication();

					// LDAP clients leave the whole decision to loginLDAP unless the user profile
					// sets the ignore flag to true; with the flag set, they use the password check
					// below.
					if ("LDAP".equalsIgnoreCase(authenticationType)) {
						// users that ignore LDAP fall back to the password check below
						if (userProfile.getIgnoreLDAPAuthentification() == null || !userProfile.getIgnoreLDAPAuthentification()) {
							logger.info("LDAP LOGIN");
							return loginLDAP(clientProfile, userProfile, identity.getName(), password, (User) identity);
						}
					} else {
						// This only chooses a log message, but Class.forName throws for an unknown
						// class name, which ends login with a LoginException.
						if (strLoginProvider != null && LoginProvider.class.isAssignableFrom(Class.forName(strLoginProvider))) {
							logger.info("Ignoring CAS Login for user " + identity.getName() + " falling Back to \"T!M Authentification\"");
						} else {
							logger.debug("No Loginprovider set, using T!M-Authentification for User " + identity.getName());
						}
					}
				}
			} catch (Exception e) {
				// Any failure in the profile lookups or in creating the principal becomes a
				// LoginException.
				logger.error(ExceptionLogHelper.formatException(e), e);
				logger.debug("Failed to create principal", e);
				throw new LoginException("Failed to create principal: " + e.getMessage());
			}

			// Optional pre-hash set up by hashAlgorithm; validatePassword then applies MD5Helper
			// on top of this value.
			if (hashAlgorithm != null) {
				password = createPasswordHash(username, password);
			}

			String expectedPassword = getUsersPassword();
			if (!validatePassword(password, expectedPassword)) {
				// A wrong password is tolerated for an identity named guest in any case, and that
				// identity then continues as authenticated.
				if (!getIdentity().getName().equalsIgnoreCase("guest")) {
					logger.warn("Bad password for user: " + username);

					FailedLoginException fle = new FailedLoginException("Password Incorrect/Password Required");
					throw fle;
				}
			}
		}

		// The user is authenticated, proceed to load group roles
		if (getUseFirstPass() == true) {
			// Add the username and password to the shared state map
			sharedState.put("javax.security.auth.login.name", username);
			// Stored so that a later module in the stack can reuse this login through its own
			// shared-state check.
			sharedState.put("javax.security.auth.login.password", credential);
		}

		// A true loginOk lets the parent's commit add identity to the subject.
		super.loginOk = true;
		logger.trace("User '" + identity + "' authenticated, loginOk=" + loginOk);

		return true;
	}

	/**
	 * Create a Principal for the given username.
	 *
	 * If no principalClassName option is configured, a org.jboss.security.SimplePrincipal is created. Otherwise the
	 * configured class is instantiated with the username as the Principal name.
	 *
	 * Note: This is the Principal that is used to establish the security context.
	 *
	 * @param username
	 *            - the name of the principal
	 * @return
	 * @throws Exception
	 */
	protected Principal createIdentity(String username) throws Exception {
		Principal p = null;
		if (principalClassName == null) { // Use the SimplePrincipal
			p = new SimplePrincipal(username);
		} else { // Otherwise, create the custom principal
			// The configured class must have a public constructor that takes one String;
			// reflection failures reach the caller as exceptions.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class clazz = loader.loadClass(principalClassName);
			Class[] ctorSig = { String.class };
			Constructor ctor = clazz.getConstructor(ctorSig);
			Object[] ctorArgs = { username };
			p = (Principal) ctor.newInstance(ctorArgs);
		}
		return p;
	}

	protected Principal getIdentity() {
		return identity;
	}

	protected void setIdentity(Principal principalGot) {
		identity = principalGot;
	}

	protected Principal getUnauthenticatedIdentity() {
		return unauthenticatedIdentity;
	}

	/**
	 * Get the password credential of the authenticated user
	 *
	 * @return
	 */
	protected Object getCredentials() {
		return credential;
	}

	/**
	 * Returns null until login has set an identity.
	 */
	protected String getUsername() {
		String username = null;
		if (getIdentity() != null) {
			username = getIdentity().getName();
		}

		return username;
	}

	/**
	 * Get the username and password information from the CallbackHandler.
	 *
	 * @return String[0] = username: String[1] = password:
	 * @exception LoginException
	 *                thrown if CallbackHandler is not set or fails.
	 */
	protected String[] getUsernameAndPassword() throws LoginException {
		String[] info = { null, null };

		// prompt for a username and password
		if (callbackHandler == null) {
			throw new LoginException("Error: no CallbackHandler available " + "to collect authentication information");
		}

		NameCallback nc = new NameCallback("User name: ", "guest");
		PasswordCallback pc = new PasswordCallback("Password: ", false);
		Callback[] callbacks = { nc, pc };
		String username = null;
		String password = null;
		try {
			callbackHandler.handle(callbacks);
			username = nc.getName();
			// The password is first Base64-decoded. If the result starts with base64, the text
			// after that marker (up to any later occurrence of it) is used, e.g. the encoded form
			// of 'base64secret' gives 'secret'. Otherwise the raw characters are read as
			// ISO-8859-1 bytes and decoded again as UTF-8.
			String tmpPass = new String(Base64.decodeBase64(String.valueOf(pc.getPassword()).getBytes()));
			if (tmpPass.startsWith("base64")) {
				password = tmpPass.split("base64")[1];
			} else {
				password = new String(String.valueOf(pc.getPassword()).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		} catch (java.io.IOException ioe) {
			throw new LoginException(ioe.toString());
		} catch (UnsupportedCallbackException uce) {
			throw new LoginException("CallbackHandler does not support: " + uce.getCallback());
		}

		info[0] = username;
		info[1] = password;

		return info;
	}

	protected String createPasswordHash(String username, String password) {
		// With a digestCallback option, the named class is loaded and initialized with a copy of
		// the options plus the name and password, and load failures become a SecurityException;
		// CryptoUtil then hashes using the algorithm, encoding and charset read in initialize.
		DigestCallback callback = null;

		// Check for digest callback
		String callbackClassName = (String) options.get("digestCallback");
		if (callbackClassName != null) {
			// Initialize callback
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class callbackClass = loader.loadClass(callbackClassName);
				callback = (DigestCallback) callbackClass.newInstance();
				if (logger.isTraceEnabled()) {
					logger.trace("Created DigestCallback: " + callback);
				}
			} catch (Exception e) {
				if (logger.isTraceEnabled()) {
					logger.trace("Failed to load DigestCallback", e);
				}
				SecurityException ex = new SecurityException("Failed to load DigestCallback");
				ex.initCause(e);
				throw ex;
			}

			// Allow callback to initialize itself
			HashMap callbackOptions = new HashMap(options);
			callbackOptions.put("javax.security.auth.login.name", username);
			callbackOptions.put("javax.security.auth.login.password", password);
			callback.init(callbackOptions);
		}

		String passwordHash = CryptoUtil.createPasswordHash(hashAlgorithm, hashEncoding, hashCharset, username, password, callback);
		return passwordHash;
	}

	protected boolean validatePassword(String inputPassword, String expectedPassword) {

		// A null on either side fails the check instead of throwing.
		if (inputPassword == null || expectedPassword == null) {
			return false;
		}
		boolean valid = false;

		// The input, which createPasswordHash may already have hashed, goes through MD5Helper
		// before the comparison, so getUsersPassword must return the stored value in that hashed
		// form.
		inputPassword = MD5Helper.getHash(inputPassword);
		if (ignorePasswordCase == true) {
			valid = inputPassword.equalsIgnoreCase(expectedPassword);
		} else {
			valid = inputPassword.equals(expectedPassword);
		}

		return valid;
	}

	/**
	 * Stored password for the current identity, compared against the MD5Helper hash of the input.
	 */
	protected abstract String getUsersPassword() throws LoginException;

    /**
     * The following methods are specific for each type of login/user,
     * see the subclasses for the implementations.
     */

    protected abstract ClientProfileInterface getConfiguration(String username);

    protected abstract UserProfileInterface getUserConfiguration(String username);

    protected abstract boolean loginLDAP(ClientProfileInterface clientProfile, UserProfileInterface userProfile, String username, String password, User user)
            throws LoginException, IOException;

    /**
     * Keys are client names; login casts the values to User to list their roles.
     */
    protected abstract Map<String, Principal> createIdentityForMandantByAssertion(String mandant, String uname, String email);

    /**
     * Used to write and read the login event log that connects the two steps of the assertion
     * flow.
     */
    protected abstract LoomSecurityManager getSecurityManager();

}
