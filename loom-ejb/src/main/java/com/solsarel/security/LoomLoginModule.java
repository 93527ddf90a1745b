/*
 * JAAS login module that resolves a login name to a user through a LoomSecurityManager bean and
 * then fills the Subject with the user principal and role groups. The password is checked either
 * by supplying the stored password hash to the base class or by binding to the client's LDAP
 * directory. initialize obtains the bean from JNDI. createIdentity sets callerPrincipal, which
 * getIdentity, getUsersPassword, getRoleSets and commit all read, so it must run before them.
 * loginLDAP sets the inherited loginOk flag and hands the working password to the bean; commit
 * adds principals only when that flag is set.
 */
package com.solsarel.security;

import com.solsarel.identity.LdapHelper;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfileInterface;
import com.solsarel.security.beans.LoomSecurityManager;
import com.solsarel.util.security.MD5Helper;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;

public class LoomLoginModule extends UsernamePasswordLoginModule {
    /** Logger */
    private Log logger = LogFactory.getLog(getClass());
    
    /**
     * These constants provide the possibility to relate against a different UserClass than our User Entity bean.
     * This means, we could use any other user implementation class, as long as we can get the userlogin-name out
     * of this object by its getName() method.
     */
    public static final Class classPRINCIPAL_IMPLEMENTATION = User.class;
    public static final String strPRINCIPAL_IMPLEMENTATION_PARAMETER_NAME = "PrincipalImplementation";
    
    /**
     * Set only in initialize; it remains null when the JNDI lookup or the cast fails, because
     * those errors are only logged.
     */
    protected LoomSecurityManager securityManager;  
    /**
     * The resolved caller is a User entity, or a SimplePrincipal holding the user id or the login
     * name. It is set by createIdentity and by createIdentityForMandantByAssertion.
     */
    private Principal callerPrincipal ; 

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        super.initialize(subject, callbackHandler, sharedState, options);
        Object obNameUsed = sharedState.get("javax.security.auth.login.name");
        Object obPasswordUsed = sharedState.get("javax.security.auth.login.password");
        
        try {
            // Get Naming context
            Context jndiContext = new InitialContext();
            if(jndiContext != null)
            {
                // The java:app name resolves within the same application to module loom-ejb and
                // bean LoomSecurityManagerImpl.
                Object ref = jndiContext.lookup("java:app/loom-ejb/LoomSecurityManagerImpl");
                // A reference of the wrong type ends in the ClassCastException that is logged
                // below.
                Object ob = PortableRemoteObject.narrow(ref, LoomSecurityManager.class);
                securityManager = (LoomSecurityManager) ob;
            }
        } catch (ClassCastException e) {
                logger.error(e);
        } catch (NamingException e) {
            logger.error(e);
        }

    }

    @Override
    public boolean login() throws LoginException{
        return super.login();
    }

    @Override
    protected String getUsersPassword() throws LoginException{
        
        if (getIdentity() == null) {
            throw new LoginException("user " + super.getUsername() + " does not exist");
        }

        // Requires callerPrincipal to be a User, which holds when createIdentity found the user
        // under the User implementation. The stored password is returned as its MD5Helper hash,
        // not as stored.
        String strPassword = ((User)callerPrincipal).getPassword();
        strPassword = MD5Helper.getHash(strPassword);
        return strPassword;
    }

    /**
     * Returns two groups: "CallerPrincipal" holding callerPrincipal, and "Roles". The user id
     * comes from the User entity, or else from parsing the principal name as a number. For
     * example, "42" gives 42, while "alice" gives no id and is logged at info. With an id, the
     * bean's role set is used and "duser" is added. "SimplePrincipalRole" is added in every case.
     */
    protected Group[] getRoleSets() throws LoginException
    {
        List<Group> groups = new ArrayList<Group>();
        if (getIdentity() == null) {
            throw new LoginException("user " + super.getUsername() + " does not exist");
        }
        
        groups.add(getCallerPrincipal());
        Long idUser = null;
        if(callerPrincipal != null) {
            if (User.class.isAssignableFrom(callerPrincipal.getClass()))
                idUser = ((User)callerPrincipal).getId();
            else {
                try {
                    idUser = Long.valueOf(callerPrincipal.getName());
                }
                catch(Exception e)
                {
                    logger.info("Username can not be treated as a Long value");
                }
            }
        }
        Group gr = new SimpleGroup("Roles");
        
        if(idUser != null)
        {        
            // Replaces the empty group created above with the bean's group, so the extra members
            // are added to the object the bean returned.
            gr = securityManager.getRoleSet(idUser);
            gr.addMember(new SimplePrincipal("duser"));
        }
        gr.addMember(new SimplePrincipal("SimplePrincipalRole"));
        groups.add(gr);
 
 
        Group[] roleSets = groups.toArray(new Group[0]);
        return roleSets;
    }

    protected Group getCallerPrincipal()
    {
        Group groupCallerPrincipal = new SimpleGroup("CallerPrincipal");
        groupCallerPrincipal.addMember(callerPrincipal);
        return groupCallerPrincipal;
    }

    @Override
    protected Principal getIdentity() {
        Principal identity = callerPrincipal;
        if (identity == null)
            identity = super.getIdentity();

        return identity;
    }

    @Override
    protected Principal createIdentity(String username) throws Exception{
        
        User user = securityManager.findUserByLoginName(username);
        if(user != null && classPRINCIPAL_IMPLEMENTATION.equals(User.class))
            callerPrincipal = user;
        else if(user != null && classPRINCIPAL_IMPLEMENTATION.equals(SimplePrincipal.class))
            callerPrincipal = new SimplePrincipal(String.valueOf(user.getId()));
        else
            callerPrincipal = new SimplePrincipal(username);
        return callerPrincipal;
    }
    
    @Override
    protected ClientProfileInterface getConfiguration(String strLoginNameGot){
        // Both profile lookups delegate directly to the security manager bean by login name.
        return securityManager.getClientProfileByLoginName( strLoginNameGot );
    }
    
    @Override
    protected UserProfileInterface getUserConfiguration(String strLoginNameGot){
        return securityManager.getUserProfileByLoginName(strLoginNameGot );
    }
    
    /**
     * A successful bind with the user's credentials is the whole check, and the context is closed
     * right away. On success, loginOk is set and the password is stored in the security manager.
     */
    @Override
    public boolean loginLDAP(ClientProfileInterface clientProfileGot, UserProfileInterface userProfileGot, 
            String strUserNameGot, String strPasswordGot, User userGot) throws IOException, LoginException{

        boolean _return = false;
        
        if (clientProfileGot != null) {
            if (!(clientProfileGot.getLdapHost().toLowerCase().startsWith("ldap://") || clientProfileGot.getLdapHost().toLowerCase().startsWith("ldaps://"))) {
                clientProfileGot.setLdapHost("ldap://" + clientProfileGot.getLdapHost());
            }
        }
        // a stored LDAP credential is used when its hash was passed as password
        if (userGot.getLdapCredential() != null) {
            if (MD5Helper.getHash(userGot.getLdapCredential()).equalsIgnoreCase(strPasswordGot)) {
                // The stored credential is Base64 text; decoding it yields the bind password,
                // converted with the platform default charset.
                strPasswordGot = new String(DatatypeConverter.parseBase64Binary(userGot.getLdapCredential()));
            }
        }
        
        // Name Credentials
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, clientProfileGot.getFactoryInitial());
        env.put(Context.PROVIDER_URL, clientProfileGot.getLdapHost() + ":" + clientProfileGot.getLdapPort());
        env.put(Context.SECURITY_AUTHENTICATION, clientProfileGot.getAuthenticationType());
        
        String strUsername = "";
        if (clientProfileGot.getAuthenticationType().equalsIgnoreCase("DIGEST-MD5")) {
            strUsername = "" + strUserNameGot;
        }
        else {
            if ((userProfileGot.getPrincipalDNPrefix() != null && userProfileGot.getPrincipalDNPrefix().trim().length() > 0)) {
                strUsername = userProfileGot.getPrincipalDNPrefix() + "=" + strUserNameGot + ","
                        + userProfileGot.getPrincipalDNSuffix();
            }
            else {
                strUsername = strUserNameGot + "@" + userProfileGot.getPrincipalDNSuffix();
            }
        }
        env.put(Context.SECURITY_PRINCIPAL, strUsername);
        env.put(Context.SECURITY_CREDENTIALS, strPasswordGot);
        
        DirContext ctx = null;
        try{
            try{
                // Blank passwords are rejected before connecting, because an LDAP simple bind with
                // an empty password counts as an unauthenticated bind and can succeed without
                // checking credentials.
                if(StringUtils.isBlank(strPasswordGot))
                    throw new AuthenticationException("Empty password not allowed!");
                    
                // Creating the InitialDirContext performs the bind, so reaching the next line
                // means the server accepted the credentials.
                ctx = new InitialDirContext(env);
                
                _return = true;
                super.loginOk = true;
            }
            catch (AuthenticationException e){
                // Bad credentials and unreachable servers both become a LoginException carrying
                // the naming exception's message.
                logger.error(LdapHelper.lDAPLogAusgabenAufbereiten(e, strUsername, clientProfileGot.getLdapHost()));
                throw new LoginException(e.getMessage());
            } 
            catch (CommunicationException e){
                logger.error(e);
                throw new LoginException(e.getMessage());
            } 
            catch (Exception e){
                // Other exceptions are only logged and leave _return false, so the login fails
                // without an exception.
                logger.error(e);
            } 
            finally {
                if (null != ctx) {
                    ctx.close();
                }
            }
        }catch(NamingException e){
            // Reached only when closing the context fails; the result is left as it was.
            log.debug("NamingException: " + e.toString());
        }

            
        if (_return) 
        {
            // The key is "<client name>/<user name>", for example "acme/alice", paired with the
            // password actually used for the bind, which is the decoded one when a hash was
            // passed.
            securityManager.setUserCredentials(userGot.getClient().getName()+"/"+userGot.getName(), strPasswordGot);
        }
        return _return; 
   }

    @Override
    public boolean logout() throws LoginException{

        return super.logout();
    }

    /**
     * Returns false without touching the Subject when login did not succeed. Otherwise it adds one
     * identity principal and each group from getRoleSets. A User identity is represented by a
     * SimplePrincipal of its e-mail address, not by the entity itself.
     */
    public boolean commit() throws LoginException
    {
        if (log.isTraceEnabled()) {
           log.trace("commit, loginOk=" + loginOk);
        }

        if (loginOk == false) {
           return false;
        }

        Set<Principal> principals = subject.getPrincipals();
        Principal identity = getIdentity();
        
        if(User.class.isAssignableFrom(identity.getClass()))
            principals.add(new SimplePrincipal(((User)identity).getEmail()));
        else
            principals.add(identity);
        
        Group[] roleSets = getRoleSets();
        for (Group roleSet : roleSets) {
          principals.add(roleSet);
        }    
 

        return true;
    }
    
    @Override
    protected Map<String, Principal> createIdentityForMandantByAssertion(String mandant, String username, String email) {
        Map<String, Principal> principalsMap = new HashMap<String, Principal>();
        Map<String, User> usersMap = securityManager.findUserForMandantByAssertion(mandant, username, email);
        if (mandant != null && usersMap!= null && usersMap.size() == 1 && User.class.equals(classPRINCIPAL_IMPLEMENTATION)) {
            callerPrincipal = usersMap.values().iterator().next();
        }
        for (String one : usersMap.keySet()) {
            principalsMap.put(one, usersMap.get(one));
        }
        return principalsMap;
    }
    
    
    @Override
    protected LoomSecurityManager getSecurityManager(){
        return securityManager;
    }
    
}
