/*
 * Resolves EJB session beans through JNDI and invokes their methods reflectively for servlet and
 * jBPM callers. A JNDI Context is first obtained from a servlet request, a jBPM context or a
 * default InitialContext. Bean names are then built as "java:app/loom-ejb/<Name>Impl", plus an
 * optional "!interface" suffix from beanJndiMap, and are looked up and narrowed. String argument
 * lists are converted per parameter type by FormatHelper, and a trailing "uid=" entry carries
 * Base64 "user:password" credentials under which the call runs inside a JAAS login. The initEJBs
 * and finalizeEJBs pair fill and clear the @EJB-annotated fields of a given object.
 */
package com.solsarel.util;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.impl.JBossLoginContextFactory;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.formating.FormatHelper;
import com.solsarel.util.security.MD5Helper;
import com.sun.mail.util.BASE64DecoderStream;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Local;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmContext;
import org.jbpm.graph.exe.ExecutionContext;

public class JNDIHelper {
	
	/**
	 * Shared by all static methods. Most failures here are logged or printed rather than rethrown.
	 */
	private static Log logger = LogFactory.getLog(JNDIHelper.class);
	
	public static final String strPARAMETER_NAME_JNDI_CONTEXT = "jndi_context";
	
	public static final String EJB_MODULE = "loom-ejb";
	/**
	 * Marks a name as an already complete JNDI name. Names starting with it are looked up as given
	 * instead of being expanded to the module path.
	 */
	public static final String JNDI_EXT_MODULE_PATTERN = "java:";
	public static final String INITIAL_CONTEXT_FACTORY = "org.jboss.security.jndi.JndiLoginInitialContextFactory";
		
	/**
	 * Each constant follows "java:app/" + module + "/" + implementation name, so IDENTITY_MANAGER
	 * becomes "java:app/loom-ejb/IdentityManagerImpl". When passed to the Context overload of
	 * getJNDIObject, "!" plus the interface name is appended before the lookup.
	 */
	public static final String GRAPH_MANAGER = "java:app/"+EJB_MODULE+"/GraphManagerImpl";
	public static final String SECURITY_MANAGER = "java:app/"+EJB_MODULE+"/LoomSecurityManagerImpl";
	public static final String IDENTITY_MANAGER = "java:app/"+EJB_MODULE+"/IdentityManagerImpl";
	public static final String LOOM_EMAIL_MANAGER = "java:app/"+EJB_MODULE+"/LoomEmailManagerImpl";
	public static final String BPM_RSS_MANAGER = "java:app/"+EJB_MODULE+"/BPMRSSManagerImpl";
	public static final String PROCESS_INSTANCE_MANAGER = "java:app/"+EJB_MODULE+"/ProcessInstanceManagerImpl";
	public static final String BPM_DEPLOYMENT_MANAGER = "java:app/"+EJB_MODULE+"/BPMDeploymentManagerImpl";
	public static final String PROCESS_DEFINITION_MANAGER = "java:app/"+EJB_MODULE+"/ProcessDefinitionManagerImpl";
	public static final String LOGIN_MANAGER = "java:app/"+EJB_MODULE+"/LoomLoginManagerImpl";
	public static final String TASK_MANAGER = "java:app/"+EJB_MODULE+"/TaskManagerImpl";
	public static final String AWT_IMAGE_MANAGER = "java:app/"+EJB_MODULE+"/AWTImageManagerImpl";
	public static final String GENERIC_ENTITY_MANAGER = "java:app/"+EJB_MODULE+"/GenericEntityManagerImpl";
	public static final String DOCUMENT_MANAGER = "java:app/"+EJB_MODULE+"/DocumentManagerImpl";
	public static final String DMS_MANAGER = "java:app/"+EJB_MODULE+"/DMSManagerImpl";
	public static final String PROCESS_VARIABLE_MANAGER = "java:app/"+EJB_MODULE+"/ProcessVariableManagerImpl";
	public static final String SUPER_CLIENT_MANAGER = "java:app/"+EJB_MODULE+"/SuperClientManagerImpl";
	public static final String BPM_REPORTING_MANAGER = "java:app/"+EJB_MODULE+"/LoomBPMReportingManagerImpl";
	public static final String BPM_PI_REPORTING_MANAGER = "java:app/"+EJB_MODULE+"/LoomBPMPIReportingManagerImpl";
	public static final String CLIENT_CONFIGURATION_MANAGER = "java:app/"+EJB_MODULE+"/ClientConfigurationServletImpl";
	public static final String MATRIX_MANAGER = "java:app/"+EJB_MODULE+"/MatrixManagerImpl";
	public static final String TRANSLATION_MANAGER = "java:app/"+EJB_MODULE+"/TranslationManagerImpl";
	public static final String EFFORT_MANAGER = "java:app/"+EJB_MODULE+"/EffortManagerImpl";
	public static final String DB_CONNECTION_MANAGER = "java:app/"+EJB_MODULE+"/DbConnectionManagerImpl";
	public static final String DRAFT_MANAGER = "java:app/"+EJB_MODULE+"/DraftManagerImpl";
	public static final String CONTEXT_MANAGER = "java:app/"+EJB_MODULE+"/ContextManagerImpl";
	public static final String HTTP_REST_MANAGER = "java:app/"+EJB_MODULE+"/HttpRestManagerImpl";
	public static final String SECTION_NODE_MAPPING_MANAGER = "java:app/"+EJB_MODULE+"/SectionNodeMappingManagerImpl";
	public static final String MATERIAL_MANAGER = "java:app/"+EJB_MODULE+"/MaterialManagerImpl";

	/**
	 * Maps a short bean name to a "!fully.qualified.Interface" suffix that is appended after the
	 * "...Impl" name to select one business view of the bean. Names absent from the map get an
	 * empty suffix. The map is filled once, when the class loads.
	 */
	public static final Map<String,String> beanJndiMap = new HashMap<String, String>();
	static{
		beanJndiMap.put("ProcessDefinitionManager","!com.solsarel.bpm.beans.ProcessDefinitionManager");
		beanJndiMap.put("ProcessInstanceManager","!com.solsarel.bpm.beans.ProcessInstanceManager");
		beanJndiMap.put("NodeManager","!com.solsarel.bpm.beans.NodeManager");
		beanJndiMap.put("TaskManager","!com.solsarel.bpm.beans.TaskManager");
		beanJndiMap.put("LinkManager","!com.solsarel.bpm.beans.LinkManager");
		beanJndiMap.put("DocumentManager","!com.solsarel.dms.beans.DocumentManager");

		beanJndiMap.put("DMSManager","!com.solsarel.dms.beans.DMSManager");
		beanJndiMap.put("EffortManager","!com.solsarel.costing.beans.EffortManager");
		beanJndiMap.put("SearchManager","!com.solsarel.base.beans.SearchManager");
		beanJndiMap.put("TimeManager","!com.solsarel.bpm.beans.TimeManager");
		beanJndiMap.put("ClientConfigurationServlet","!com.solsarel.servlets.beans.ClientConfigurationServlet");

		beanJndiMap.put("LoomBPMPIReportingManager","!com.solsarel.bpm.beans.LoomBPMPIReportingManager");
		beanJndiMap.put("SystemManager","!com.solsarel.base.beans.SystemManager");
		beanJndiMap.put("IdentityManager","!com.solsarel.identity.beans.IdentityManager");
		beanJndiMap.put("LoomEmailManager","!com.solsarel.mail.beans.LoomEmailManager");

		beanJndiMap.put("EscalationManager","!com.solsarel.bpm.beans.EscalationManager");
		beanJndiMap.put("MatrixManager","!com.solsarel.rulesmatrix.beans.MatrixManager");
		beanJndiMap.put("ProcessVariableManager","!com.solsarel.bpm.beans.ProcessVariableManager");
		beanJndiMap.put("TranslationManager","!com.solsarel.i18n.beans.TranslationManager");
		beanJndiMap.put("DbConnectionManager","!com.solsarel.base.beans.DbConnectionManager");
		beanJndiMap.put("CPMManager","!com.solsarel.bpm.beans.CPMManager");
		beanJndiMap.put("DraftManager","!com.solsarel.bpm.beans.DraftManager");
		beanJndiMap.put("ContextManager","!com.solsarel.security.beans.ContextManager");
		beanJndiMap.put("HttpRestManager","!com.solsarel.bpm.beans.HttpRestManager");
		beanJndiMap.put("SectionNodeMappingManager","!com.solsarel.bpm.beans.SectionNodeMappingManager");
		beanJndiMap.put("MaterialManager","!com.solsarel.systel.teg.beans.MaterialManager");


	}
	
	  /**
	   * Unwraps the request principal. If the principal's class declares a field named
	   * "callerPrincipal", that field's value is returned instead. Otherwise the principal from
	   * getUserPrincipal is returned unchanged, and null stays null.
	   */
	  public static final Principal getCallerPrincipal(HttpServletRequest httpServletRequestGot) {
	    Principal principal = getGenericPrincipal(httpServletRequestGot);	    
	    if (principal != null) {
	      try {
	        //try to get the internal caller principal
	        String fld = "callerPrincipal";
	        Class clazz = principal.getClass();
	        // getDeclaredField searches only the principal's own class, not its superclasses, and
	        // throws NoSuchFieldException when the field is absent. That exception is logged at
	        // debug level below, and the outer principal is kept.
	        Field field = clazz.getDeclaredField(fld);
	        
	        
	        if (field != null) {
	          field.setAccessible(true);
	          principal = (Principal) field.get(principal);
	        }
	      } catch (Throwable e) {
	        //field not available or other problem occurred
	        logger.debug("Can't get field 'callerPrincipal': "+e.getMessage());
	      }
	    }
	    return principal;
	  }


	  /**
	   * getUserPrincipal gives null for an unauthenticated request, and every caller here checks
	   * for that null.
	   */
	  public static final Principal getGenericPrincipal(HttpServletRequest httpServletRequestGot) {
	    return httpServletRequestGot.getUserPrincipal();
	  }


	/**
	 * Uses the user attached to the jBPM context of this execution via the JbpmContext overload.
	 */
	public static final Context getJNDIContext(ExecutionContext exContextGot) throws NamingException {
	  Context context = null;
	  context = getJNDIContext(exContextGot.getJbpmContext());
	  return context;
	}

	
	/**
	 * Collects credentials from the request, then picks one of three context builders: a non-blank
	 * user name goes to getJNDIContext(user, pw), a non-blank "uid" is decoded as Base64
	 * "user:password", and otherwise a default context is used. The "" starting values let the
	 * blank checks below also cover missing parameters.
	 */
	public static final Context getJNDIContext(HttpServletRequest httpServletRequestGot) throws NamingException {
	  Context context = null;
	  Principal principal = getCallerPrincipal(httpServletRequestGot);
	  String strAuthorization = "";
	  String strUserName = "";
	  String strPW = "";
	  if(principal != null) {
	     
	      if(Principal.class.isAssignableFrom(principal.getClass())) {
	        strUserName = principal.getName();
	        strPW = null;
	        
	        if(strPW == null) {
	          Field fieldPW;
	          try {
	            //read the credentials stored in the principal
	            fieldPW = principal.getClass().getDeclaredField("credentials");
	            fieldPW.setAccessible(true);
	            // The value is cast to String, so a credentials field of another type throws
	            // ClassCastException. That is caught below and leaves strPW null.
	            strPW = (String) fieldPW.get(principal);

	            //credentials are used MD5-hashed
	            if(MD5Helper.isHash(strPW) == false) {
	              // A value already reported as a hash by MD5Helper.isHash is passed on unchanged,
	              // so it is not hashed a second time.
	              strPW = MD5Helper.getHash(strPW);
	            }
	          } catch(Exception e) {
	            logger.warn("Can't get field 'credentials': "+e.getMessage());
	          }
	        }
	      } else if(User.class.isAssignableFrom(principal.getClass())) {
	        //internal user principal
	        User user = (User) principal;
	        // The user name is qualified by the client, for example client "clientA" and user
	        // "userB" give "clientA/userB".
	        strUserName = user.getClient().getName() + "/" + user.getName();
	        strPW = user.getPassword();
	      } else {
	        //try to get Principal for unknown implementations
	        Field fieldPW;
	        try {
	          fieldPW = principal.getClass().getDeclaredField("credentials");
	          fieldPW.setAccessible(true);
	          strPW = (String) fieldPW.get(principal);
	          strUserName = principal.getName();
	        } catch(Throwable e) {
	          logger.warn("Can't get field 'credentials': "+e.getMessage());
	        }
	      }
	    } else {
	      // Without a principal, credentials come only from the request parameters "uid", "user"
	      // and "pw".
	      if(httpServletRequestGot.getParameter("uid") != null) {
	        strAuthorization = httpServletRequestGot.getParameter("uid");
	      }
	      
	      if(httpServletRequestGot.getParameter("user") != null) {
	        strUserName = httpServletRequestGot.getParameter("user");
	      }	    
	      
	      if(httpServletRequestGot.getParameter("pw") != null) {
	        strPW = httpServletRequestGot.getParameter("pw");
	      }
	  }
	  
	  // The user name takes precedence over uid, so when both are given the uid value is never
	  // decoded.
	  if(strUserName != null && strUserName.trim().length() != 0) {
	    context = getJNDIContext(strUserName, strPW);
	  } else if(strAuthorization != null && strAuthorization.trim().length() != 0) {
	    context = getJNDIContextByBase64Authorization(strAuthorization);
	  } else {
	    context = getJNDIContext();
	  }
	  
	  return context;
	}

	  /**
	   * Decodes a Base64 "user:password" string into {user, password}. A decoding failure that
	   * surfaces as ArrayIndexOutOfBoundsException becomes a LoomException asking the caller to
	   * encode again.
	   */
	  public static final String[] parseBase64Authorization(String strAuthorizationGot) {
	    String strAuthorizationPlain = "";
	    
	    try {
	      byte[] authorizationDecoded = BASE64DecoderStream.decode(strAuthorizationGot.getBytes());
	      strAuthorizationPlain = new String(authorizationDecoded);
	    } catch(ArrayIndexOutOfBoundsException e) {
	      throw new LoomException("Problem while decoding Base64 Authorization String - please encode again");
	    }
	    
	    // Input with fewer than two colon-separated parts, such as "user1" with no colon, is
	    // rejected, and the still-encoded input is included in the exception message.
	    if(strAuthorizationPlain.split(":").length < 2) {
	      logger.warn("Trying to split malformed authorization string");
	      throw new LoomException("Authorization Failed: "+strAuthorizationGot);
	    }
	    
	    // Only the first two segments are returned, so "u:p:x" yields "u" and "p".
	    String strUserName = strAuthorizationPlain.split(":")[0];
	    String strPW = strAuthorizationPlain.split(":")[1];
	    return new String[] {strUserName, strPW};
	  }


	/**
	 * Decoding errors from parseBase64Authorization propagate as unchecked LoomException, since
	 * there is no try block here.
	 */
	public static final Context getJNDIContextByBase64Authorization(String strAuthorizationGot) throws NamingException {
	  String[] creds = parseBase64Authorization(strAuthorizationGot);    
	  return getJNDIContext(creds[0], creds[1]);
	}
	
	/**
	 * Builds a default InitialContext. Any Throwable during construction is printed and rethrown
	 * as SecurityException, so callers see an authentication failure rather than a
	 * NamingException.
	 */
	public static final Context getJNDIContext(String strUserNameGot, String strPasswordGot) throws NamingException {
		Context context = null;
		try {
			Properties env = new Properties();
			env.put("java.naming.factory.url.pkgs","org.jboss.ejb.client.naming");

			context = new InitialContext();
			return context;
		} catch (Throwable e) {
				e.printStackTrace();
			throw new SecurityException("Authentication failure");
		}
	}

	/**
	 * InitialContext without arguments reads its environment from system properties and
	 * jndi.properties. A NamingException propagates to the caller.
	 */
	public static final Context getJNDIContext() throws NamingException {
		Context context = null;
		context = new InitialContext();		
		return context;
	}
	

	/**
	 * Uses the user's email as the user name together with the stored password. getUser() must
	 * return a User, or a NullPointerException follows.
	 */
	public static final Context getJNDIContext(JbpmContext jbpmContextGot) throws NamingException {
	  User user = jbpmContextGot.getUser();
	  String strUserName = user.getEmail();
	  String strPW = user.getPassword();
            return getJNDIContext(strUserName, strPW);
	}
	
	
	/**
	 * Resolves the bean through getBean, then scans the public methods of its runtime class. It
	 * returns the first method whose name matches ignoring case and whose parameter count equals
	 * the list size, or null if there is none. Among several matching overloads, the one chosen
	 * depends on the order returned by getMethods.
	 */
	public static final Method getSessionBeanMethod(String strInterfaceName, String strMethodName, List<String> parametersGot, Context jndiContext) throws ClassNotFoundException, NamingException {
		
		
		Object sessionBean = getBean(strInterfaceName, jndiContext);
		Method returnMethod = null;

		Class classSessionBean = sessionBean.getClass();
		for(Method method : classSessionBean.getMethods()) {
			
			if(method.getName().equalsIgnoreCase(strMethodName) &&
					method.getParameterTypes().length == parametersGot.size()) {
				method.setAccessible(true);
				returnMethod = method;
				break;
			}
		}
		return returnMethod;
	}
	
	
	public static final Object performeSessionBeanMethod(String strInterfaceName, String strMethodName, List<String> parametersGot, Context jndiContext) throws ClassNotFoundException, NamingException, IllegalArgumentException, InvocationTargetException {
		
		// The suffix is looked up by the name as given, so a name already ending in "Impl" or
		// starting with "java:" finds no entry and gets "".
		String jndiRemoteNameSuffix = beanJndiMap.get(strInterfaceName);
		if(jndiRemoteNameSuffix == null) jndiRemoteNameSuffix = "";
		Object ref = null;
		if(strInterfaceName.startsWith(JNDI_EXT_MODULE_PATTERN)==false){
			// "Impl" is added only when the name does not contain it anywhere. For example,
			// "TaskManager" becomes
			// "java:app/loom-ejb/TaskManagerImpl!com.solsarel.bpm.beans.TaskManager".
			ref = jndiContext.lookup("java:app/"+EJB_MODULE+"/"+strInterfaceName+(strInterfaceName.contains("Impl")?"":"Impl")+jndiRemoteNameSuffix);

		}
		else{
			ref = jndiContext.lookup(strInterfaceName);
		}
		// Methods are searched on the runtime class of the looked-up reference, not on a declared
		// interface.
		return performeSessionBeanMethod(ref.getClass(),ref, strMethodName, parametersGot);

	}
	
	
	
	/**
	 * Tries each method whose name matches ignoring case. A candidate is accepted in three cases:
	 * the parameter count equals the list size; the method has no parameters and the list is one
	 * empty string; or the method has one parameter fewer and the last entry starts with "uid=".
	 * Arguments are converted in order, and a ClassCastException during conversion moves on to the
	 * next candidate.
	 */
	public static final Object performeSessionBeanMethod(Class classInterface,Object sessionBean, String strMethodName, List<String> parametersGot) throws ClassNotFoundException, NamingException, IllegalArgumentException, InvocationTargetException {
		
		Object returnValue = null;
		
		try{
			Method usedMethod = null;
			
			Class classSessionBean = classInterface; 
			methods: for(Method method : classSessionBean.getMethods()) {
				//use only methods with same name
				if(method.getName().equalsIgnoreCase(strMethodName)) {
					int valueIndex = 0;
					// A new list is created for each candidate, so arguments converted for a
					// rejected overload never reach the method that is finally invoked.
					final List<Object> parameters = new ArrayList<Object>();
					//use methods with parameter count match or given 1 Param empty string or only uid as param
					if(method.getParameterTypes().length == parametersGot.size() ||
							(method.getParameterTypes().length == 0 && parametersGot.size() == 1 && parametersGot.get(0).length() == 0) ||
							(method.getParameterTypes().length == parametersGot.size()-1 && parametersGot.get(parametersGot.size()-1).startsWith("uid="))) {
						
						//parse parameters and generate parameterlist for invocation
						for(Class type : method.getParameterTypes()) {
							try {
								// The loop stops at the method's own parameter count, so a
								// trailing "uid=" entry is never converted as an argument.
								parameters.add(FormatHelper.parseStringToGivenClass(type, parametersGot.get(valueIndex)));
								valueIndex++;
							} catch(ClassCastException castError) {
								logger.warn("Unparsable Type or wrong Method, trying next one: "+type.getSimpleName());
								continue methods;
							} catch(IndexOutOfBoundsException indexError) {
								// An index error during conversion is reported to the caller as
								// IllegalArgumentException.
								throw new IllegalArgumentException("Got too less Parameters");
							}
						}
						
						// no exception during parsing, 'parameters' contains all method arguments
						usedMethod = method;
						// usedMethod is set before invocation, so the "no method" warning below is
						// skipped even if the invocation throws.
						method.setAccessible(true);

						String strUid = null;
						// Every entry is checked, so the last entry starting with "uid=" supplies
						// the credentials.
						for(String one : parametersGot) {
							if(one.startsWith("uid=")) {
								strUid = one.split("uid=")[1];
							}
						}
						// With credentials present, a JBoss login context is created and logged
						// in, and the call runs under Subject.doAs so it carries that user's
						// identity. logout always runs in the finally block. Exceptions from
						// invoke are wrapped in RuntimeException inside the action.
						if(strUid != null && !strUid.isEmpty()) {

                            try {
                                String[] creds = parseBase64Authorization(strUid);

                            LoginContext loginContext    = JBossLoginContextFactory.createLoginContext(creds[0], creds[1]);
                            loginContext.login();

                                try {
                                    // invoke the method as the user given by uid
                                    returnValue = Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Object>() {
                                        public Object run() {
                                            Object res = null;
                                            try {
                                                res = method.invoke(sessionBean, parameters.toArray());
                                            } catch (Exception e) {
                                                throw new RuntimeException(e);
                                            }

                                            return res;
                                        }
                                    });
                                } finally {
                                    loginContext.logout();
                                }
                                      // Returns right after the first accepted candidate that
                                      // carries uid, so no later overload is tried.
                                      return returnValue;

                              } catch (LoginException loginError) {
                                                          // A login failure is reported as SecurityException,
                                                          // and the LoginException is kept as its cause.
                                                          throw new SecurityException("Authentication failure", loginError);

                            }
						} else {
							//invoke the method
							returnValue = method.invoke(sessionBean, parameters.toArray());
							// Leaves the outer loop after the first invocation without uid. An
							// InvocationTargetException from invoke propagates to the caller.
							break methods;
						}
					}
				}
			}
			
			// When no candidate was accepted, the method logs a warning and returns null. Callers
			// cannot tell this apart from a method that itself returned null.
			if(usedMethod == null) {
				logger.warn("No method "+strMethodName+" found in class "+classInterface.getSimpleName()+". Maybe the method was removed or is deprecated.");
			}
			
			return returnValue;
		}
		catch (IllegalAccessException e) {
			
			// An IllegalAccessException is printed and null is returned.
			e.printStackTrace();
		}
		return returnValue;
		
	}
	
	/**
	 * Invokes the first method whose name matches ignoring case, whatever its parameter types are.
	 * The arguments must already fit that method, or Method.invoke throws
	 * IllegalArgumentException.
	 */
	public static final Object performeSessionBeanMethod(Class classInterface,Object sessionBean, String strMethodName, Object[] parameters) throws ClassNotFoundException, NamingException, IllegalArgumentException, InvocationTargetException {
		Object returnValue = null;
		try{
			Class classSessionBean = classInterface; 
			returnMethod: for(Method method : classSessionBean.getMethods()) {
				//use only methods with same name
				if(method.getName().equalsIgnoreCase(strMethodName)) {				
					method.setAccessible(true);
					returnValue = method.invoke(sessionBean, parameters);
					break returnMethod;

				}
			}		
			return returnValue;
		}
		catch (IllegalAccessException e) {
			
			e.printStackTrace();
		}
		return returnValue;
		
	}

	
	/**
	 * 	Returns a Bean identified by its short class name or its fully qualified interface name
	 * @param 	beanName	ShortClassname of the Bean (e.g. 'IdentityManager')
	 * @param 	jndiContextGot	JNDI context used for the lookup
	 * @return				Instance of the Bean
	 */
	public static final Object getBean(String beanName, Context jndiContextGot) throws ClassNotFoundException, NamingException {
		// Takes the last dot-separated segment, so "com.x.IdentityManager" gives "IdentityManager"
		// and the lookup name "java:app/loom-ejb/IdentityManagerImpl", with no beanJndiMap suffix.
		String strClassName = beanName.split("\\.")[beanName.split("\\.").length-1];
		String jndiNameFull = "java:app/" + EJB_MODULE + "/" + strClassName + "Impl";
		
		Class<?> beanClass = null;
		// A short name is resolved to an interface by getInterfaceNameByShortName, which makes its
		// own lookup. A null result there is turned into ClassNotFoundException.
		if(beanName.indexOf(".") == -1) {
			if(getInterfaceNameByShortName(beanName) == null && getInterfaceNameByShortName(beanName) == null) {
				throw new ClassNotFoundException(beanName);
			} else {
				beanClass = Class.forName(getInterfaceNameByShortName(beanName));
			}
		} else {
			beanClass = Class.forName(beanName);
		}
		Object ref;


		// lookup the reference for the bean
		ref = jndiContextGot.lookup(jndiNameFull);
		
		// narrow returns the reference as an instance of beanClass, and throws ClassCastException
		// when the reference is incompatible.
		return PortableRemoteObject.narrow(ref, beanClass);
	}

	
	public static final String getInterfaceNameByShortName(String strShortName) {
		String result = null;
		try {
			Context context = getJNDIContext();
			String jndiRemoteNameSuffix = beanJndiMap.get(strShortName);
			if(jndiRemoteNameSuffix == null) jndiRemoteNameSuffix = "";
			Object object = null;
			if(strShortName.startsWith(JNDI_EXT_MODULE_PATTERN)==false){
				object = context.lookup("java:app/"+EJB_MODULE+"/"+strShortName+"Impl"+jndiRemoteNameSuffix);
			}else{
				object = context.lookup(strShortName);

			}
			
			// The interfaces come from the runtime class of the looked-up object, so they are
			// those of whatever object the container returns.
			Class<?>[] interfaces = object.getClass().getInterfaces();
			if(interfaces.length == 1) result = interfaces[0].getName();
			else 
			// with several interfaces, use the local one
			for(Class<?> clazz : interfaces) {
				if(clazz.getAnnotation(Local.class) != null) {
					result = clazz.getName();
					break;
				}
			}
			
			
		} catch(NamingException e) {
			logger.warn("",e);
		}
		return result;
	}
	
    /**
     * Each initEJBs overload obtains a context from its source and delegates. A NamingException
     * while obtaining that context is printed, and no field is injected.
     */
    public static final void initEJBs(Object sessionBeanGot) {
    	try {
    		initEJBs(sessionBeanGot, getJNDIContext());
    	} catch(NamingException e) {
    		e.printStackTrace();
    	}
    }

	public static final void initEJBs(Object sessionBeanGot, JbpmContext jbpmContextGot) {
	  try {
	    initEJBs(sessionBeanGot, getJNDIContext(jbpmContextGot));
	  } catch(NamingException e) {
	    e.printStackTrace();
	  }
	}

	
	  public static final void initEJBs(Object sessionBeanGot, HttpServletRequest httpServletRequestGot) {
	    try {
	      initEJBs(sessionBeanGot, getJNDIContext(httpServletRequestGot));
	    } catch(NamingException e) {
	      e.printStackTrace();
	    }
	  }
    
	public static final void initEJBs(Object sessionBeanGot, Context jndiContextGot) {        
		try {
			for(final Field field : sessionBeanGot.getClass()
					.getDeclaredFields()) {
				final Annotation annotation = field
						.getAnnotation(EJB.class);
				if (annotation == null)
					continue;
				final String jndiName = ((EJB) annotation).name();
				
				Class fieldsClass = field.getType();				
				// name() is used as the full JNDI name without any expansion, so the annotation
				// must hold a complete lookup name.
				Object ref = jndiContextGot.lookup(jndiName);
				Object bean = PortableRemoteObject.narrow(ref, fieldsClass);		
				field.setAccessible(true);
				try {
					field.set(sessionBeanGot,bean);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
			}


		} catch (NamingException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 *	Sets all @EJB-annotated fields of the given session bean to null
	 * @param sessionBeanGot	the session bean to clear
	 */
	public static final void finalizeEJBs(Object sessionBeanGot) {        
		// Only fields declared by the runtime class are cleared. @EJB fields inherited from
		// superclasses keep their values.
		for(final Field field : sessionBeanGot.getClass()
				.getDeclaredFields()) {
			final Annotation annotation = field
					.getAnnotation(EJB.class);
			if (annotation == null)
				continue;
			field.setAccessible(true);
			try {
				field.set(sessionBeanGot,null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Derives the name from the simple interface name. IdentityManager.class gives
	 * "java:app/loom-ejb/IdentityManagerImpl", and the Context overload then appends "!" plus the
	 * interface's full name.
	 */
	public static final <E> E getJNDIObject(Class<E> interfaceGot, Context contextGot) throws NamingException {
		return getJNDIObject(interfaceGot, "java:app/"+JNDIHelper.EJB_MODULE + "/" + interfaceGot.getSimpleName()+"Impl", contextGot);
	}


	/**
	 * Derives the same default name as the Context variant, but the EJBContext overload looks it
	 * up without the "!" suffix.
	 */
	public static final <E> E getJNDIObject(Class<E> interfaceGot, EJBContext contextGot) throws NamingException {
		return getJNDIObject(interfaceGot, "java:app/"+JNDIHelper.EJB_MODULE + "/" + interfaceGot.getSimpleName()+"Impl", contextGot);
	}


	public static final <E> E getJNDIObject(Class<E> interfaceGot, String jndiNameGot, EJBContext contextGot) throws NamingException {
		E bean = null;
		try {
			Object ref = contextGot.lookup(jndiNameGot);				
			// A ClassCastException from narrow is printed, and null is returned.
			bean = (E) PortableRemoteObject.narrow(ref, interfaceGot);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	
	public static final <E> E getJNDIObject(Class<E> interfaceGot, String jndiNameGot, Context contextGot) throws NamingException {
		E bean = null;
		// For example, "java:app/loom-ejb/IdentityManagerImpl" with IdentityManager becomes
		// "java:app/loom-ejb/IdentityManagerImpl!com.solsarel.identity.beans.IdentityManager".
		String jndiFull = jndiNameGot + "!" + interfaceGot.getName();
		try {
			Object ref = contextGot.lookup(jndiFull);				
			bean = (E) PortableRemoteObject.narrow(ref, interfaceGot);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return bean;
	}


	/**
	 * Both overloads build a context from their source first. That step can throw
	 * SecurityException for the jBPM and user-name paths.
	 */
	public static final <E> E getJNDIObject(Class<E> interfaceGot, String jndiNameGot, JbpmContext jbpmContextGot) throws NamingException {
		return getJNDIObject(interfaceGot, jndiNameGot, getJNDIContext(jbpmContextGot));
	}
	
	  public static final <E> E getJNDIObject(Class<E> interfaceGot, String jndiNameGot, HttpServletRequest httpServletRequestGot) throws NamingException {
		    return getJNDIObject(interfaceGot, jndiNameGot, getJNDIContext(httpServletRequestGot));
		  }
	

	/**
	 * NamingException is rethrown wrapped in RuntimeException. The result can still be null after
	 * a ClassCastException.
	 */
	public static final IdentityManager getIdentityManager(JbpmContext jbpmContextGot) {
		IdentityManager bean = null;
		try {
			bean = getJNDIObject(IdentityManager.class, JNDIHelper.IDENTITY_MANAGER, jbpmContextGot);
			return bean;
		}
		catch (NamingException e) {
			throw new RuntimeException(e);
		}
	}

  /**
   * Returns {user, password}. Request parameters take precedence over request attributes of the
   * same name, and any value that is missing stays null.
   */
  public static String[] getCredentials(HttpServletRequest httpServletRequestGot) {
    String[] res = new String[2];
    String strAuthorization = null;
    
    if(httpServletRequestGot.getParameter("uid") != null) {
      strAuthorization = httpServletRequestGot.getParameter("uid"); 
    } else if(httpServletRequestGot.getAttribute("uid") != null) {
      strAuthorization = (String) httpServletRequestGot.getAttribute("uid");
    }
    
    if(httpServletRequestGot.getParameter("user") != null) {
      res[0] = httpServletRequestGot.getParameter("user");
    } else if(httpServletRequestGot.getAttribute("user") != null) {
      res[0] = (String) httpServletRequestGot.getAttribute("user");
    }

    if(httpServletRequestGot.getParameter("pw") != null) {
      res[1] = httpServletRequestGot.getParameter("pw");
    } else if(httpServletRequestGot.getAttribute("pw") != null) {
      res[1] = (String) httpServletRequestGot.getAttribute("pw");
    }
    
    // A decoded uid overwrites both entries found above. Here the split result is indexed
    // directly, without the segment-count check that parseBase64Authorization makes.
    if(strAuthorization != null) {
      byte[] authorizationDecoded = BASE64DecoderStream.decode(strAuthorization.getBytes());
      String strAuthorizationPlain = new String(authorizationDecoded);
      res[0] = strAuthorizationPlain.split(":")[0];
      res[1] = strAuthorizationPlain.split(":")[1];
    }
    return res;
  }
}
