/*
 * Resolves ${...} placeholders in template strings against a map of standard values, jBPM process
 * variables and configuration entries, and builds those standard-value maps. The fillVariablesMap
 * overloads build on one another: the client map is extended by process-instance entries, then
 * node-instance entries, then task-instance entries. The ExecutionContext and Token variants pick
 * the most specific of these. Every replaceVariablesFromProperties overload ends in the
 * five-argument version. That version handles nested placeholders, a map hit, ${NOW,format} and
 * ${SEZ,format} functions, process variables and EXT. configuration lookups, and recurses into
 * substituted values that still hold a '$'.
 */
package com.solsarel.util;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.entities.Client;
import com.solsarel.security.EncryptionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 *<p>helps filling variable maps usually to fill template variables
 */
public class VariablesHelper {
  
  private static final Log logger = LogFactory.getLog(VariablesHelper.class);
  
  //these process variables are only here to ensure compatibility 
  //to old templates or client's bpmns
  private static final String DEPRECATED_PD_NAME = "${processDefinitionName}";
  private static final String DEPRECATED_PI_NAME = "${processInstanceName}";
  private static final String DEPRECATED_PI_ID = "${processInstanceId}";
  private static final String DEPRECATED_PI_DESCRIPTION = "${processInstanceDescription}";
  private static final String DEPRECATED_TASK_NAME = "${taskName}";
  private static final String DEPRECATED_NODE_NAME = "${nodeName}";
  private static final String DEPRECATED_TASK_ID = "${taskId}";
  private static final String DEPRECATED_NODE_ID = "${nodeId}";
  private static final String DEPRECATED_TASK_LINK = "${taskLink}";
  private static final String DEPRECATED_TASK_DESCRIPTION = "${taskDescription}";
  private static final String DEPRECATED_BASE_LINK = "${baseLink}";
  private static final String DEPRECATED_NOW = "${NOW}";
  private static final String DEPRECATED_SEZ = "${SEZ}";
  
  //for use in interventions
  private static final String DEPRECATED_adHocFirstName = "${actorFirstName}";
  /**
   * These deprecated actor and done-by keys are filled only from the task actor in
   * fillVariablesMap(TaskInstance) and have no entry in the deprecation warning table.
   */
  private static final String DEPRECATED_adHocLastName = "${actorLastName}";
  private static final String DEPRECATED_notificationFirstName = "${doneByFirstName}";
  private static final String DEPRECATED_notificationLastName = "${doneByLastName}";  
  /**
   * Namespace placed after "${" in every standard key, so PD_NAME is the literal token
   * "${SYS.PROCESSDEFINITION_NAME}"; maps are keyed by full tokens, not bare names.
   */
  private static final String nameSpacePrefix = "SYS.";
  /**
   * Compared against the upper-cased token body, so ${EXT.x} and ${ext.x} both go to the
   * configuration lookup.
   */
  private static final String nameSpaceExtensions = "EXT.";
  
  public static final String PD_NAME = "${"+nameSpacePrefix+"PROCESSDEFINITION_NAME}";
  public static final String PD_ID = "${"+nameSpacePrefix+"PROCESSDEFINITION_ID}";
  public static final String PI_NAME = "${"+nameSpacePrefix+"PROCESSINSTANCE_NAME}";
  public static final String PI_ID = "${"+nameSpacePrefix+"PROCESSINSTANCE_ID}";
  public static final String PI_DESCRIPTION = "${"+nameSpacePrefix+"PROCESSINSTANCE_DESCRIPTION}";
  public static final String BUSINESS_ID = "${"+nameSpacePrefix+"BUSINESS_ID}";
  public static final String TASK_NAME = "${"+nameSpacePrefix+"TASK_NAME}";
  public static final String NODE_NAME = "${"+nameSpacePrefix+"NODE_NAME}";
  public static final String TASK_ID = "${"+nameSpacePrefix+"TASK_ID}";
  public static final String NODE_ID = "${"+nameSpacePrefix+"NODE_ID}";
  public static final String TASK_LINK = "${"+nameSpacePrefix+"TASKLINK}";
  public static final String CLIENT_NAME = "${"+nameSpacePrefix+"CLIENT_NAME}";
  public static final String CLIENT_ID = "${"+nameSpacePrefix+"CLIENT_ID}";
  public static final String TASK_DESCRIPTION = "${"+nameSpacePrefix+"TASK_DESCRIPTION}";
  public static final String BASE_LINK = "${"+nameSpacePrefix+"BASELINK}";
  public static final String ROOT_LINK = "${"+nameSpacePrefix+"ROOTLINK}";

  //new access point for todo and pm
  public static final String TODO_CLIENT_LINK = "${"+nameSpacePrefix+"TODO_CLIENT}";
  public static final String PM_CLIENT_LINK = "${"+nameSpacePrefix+"PM_CLIENT}";
  
  /**
   * Maps hold this key preformatted as dd.MM.yyyy; the ${NOW,pattern} function form uses the bare
   * name NOW and formats the current time itself without reading this key.
   */
  public static final String NOW = "${"+nameSpacePrefix+"NOW}";
  /**
   * Stored in maps as the estimated end in epoch milliseconds written in decimal, which the
   * ${SEZ,pattern} branch parses back with Long.valueOf.
   */
  public static final String SEZ = "${"+nameSpacePrefix+"SEZ}";
  public static final String RECIPIENT_GROUP_NAME = "${"+nameSpacePrefix+"RECIPIENT_GROUP_NAME}";
  public static final String RECIPIENT_NAME = "${"+nameSpacePrefix+"RECIPIENT_NAME}";
  public static final String RECIPIENT_FIRSTNAME = "${"+nameSpacePrefix+"RECIPIENT_FIRSTNAME}";
  public static final String RECIPIENT_LASTNAME = "${"+nameSpacePrefix+"RECIPIENT_LASTNAME}";
  public static final String ON_ERROR_EMAIL = "${"+nameSpacePrefix+"ON_ERROR_EMAIL}";
  
  
  /**
   * Only reorders the arguments (map before context here) and delegates after taking the context
   * instance from the execution context.
   */
  public static String replaceVariablesFromProperties(final String property, final Map<String, String> map, ExecutionContext executionContext, boolean checkRecursive) {
    return replaceVariablesFromProperties(property, executionContext.getContextInstance(), map, checkRecursive);
  }
  
  public static String replaceVariablesFromProperties(final String property, final Map<String, String> map, ContextInstance contextInstance, boolean checkRecursive) {
    return replaceVariablesFromProperties(property, contextInstance, map, checkRecursive);
  }
  
  public static String replaceVariablesFromProperties(final String property, final Map<String, String> map, ExecutionContext executionContext) {
    return replaceVariablesFromProperties(property, executionContext.getContextInstance(), map);
  }
  
  /**
   * Builds the standard map from the most specific element of the execution context before
   * resolving, with the recursion flag defaulting to true.
   */
  public static String replaceVariablesFromProperties(final String property, ExecutionContext executionContext) {
    return replaceVariablesFromProperties(property, executionContext.getContextInstance(), fillVariablesMap(executionContext));
  }
  
  public static String replaceVariablesFromProperties(final String property, ContextInstance contextInstance, final Map<String, String> map) {
    return replaceVariablesFromProperties(property, contextInstance, map, true);
  }
  
  /**
   * Resolves against a map built from the process instance and that instance's own context
   * variables.
   */
  public static String replaceVariablesFromProperties(final String property, ProcessInstance processInstance) {
    return replaceVariablesFromProperties(property, processInstance.getContextInstance(), fillVariablesMap(processInstance), true);
  }
  
  
  /**
   * The client used for the EXT. fallback comes from the context's process instance; with no
   * context or no process instance it stays null and that fallback is skipped.
   */
  public static String replaceVariablesFromProperties(final String property, ContextInstance contextInstance, final Map<String, String> map, boolean checkRecursive) {
    Client client = null;
    if (contextInstance != null && contextInstance.getProcessInstance() != null) {
      client = contextInstance.getProcessInstance().getClient();
    }
    return replaceVariablesFromProperties(property, contextInstance, client, map, checkRecursive);
  }

  /**
   * With no context and no map, only ${NOW,pattern} functions and EXT. tokens found under the
   * client name can resolve; other plain tokens become empty and ${SEZ,...} becomes "SEZ N/A".
   */
  public static String replaceVariablesFromProperties(final String property, Client client) {
    return replaceVariablesFromProperties(property, null, client, null, true);
  }
  
  public static String replaceVariablesFromProperties(final String property, ContextInstance contextInstance, Client client, final Map<String, String> map, boolean checkRecursive) {
    // Null, empty or whitespace-only input returns "" without logging or decoding.
    if (StringUtils.isBlank(property)) {
      return "";
    }
    
    String replacedProperty = property;

    //correcting the #{xxx} deprecation
    int hashIndex = property.indexOf("#{");
    // #{ is rewritten to ${ before any scanning, so both syntaxes resolve identically; the
    // replacement escapes $ because replaceAll treats it as a group reference.
    if (hashIndex > -1) {
      logger.warn("using deprecated variables expression #{xxx} - use ${xxx} instead");
      replacedProperty = replacedProperty.replaceAll("#\\{", "\\${");   
    }

    ArrayList<String> token;
    
    //double braces are allowed, but have to be replaced before
    while (StringUtils.countMatches(replacedProperty, "${") > 1) {
      int openVar = replacedProperty.lastIndexOf("${");
      // closeVar is the index just past the first } after the last ${, e.g. "${A_${B}}" gives
      // openVar 4 and closeVar 8, isolating "${B}"; if no } follows, indexOf yields -1 and
      // closeVar equals openVar.
      int closeVar = replacedProperty.substring(replacedProperty.lastIndexOf("${")).indexOf("}") + openVar + 1;
    
      //check for a valid variable expression
      if (openVar < closeVar)  {
        String subVar = replacedProperty.substring(openVar, closeVar);
        // The inner token is resolved on its own and every occurrence replaced, so "${A_${B}}"
        // with B resolving to X becomes "${A_X}", which the token pass then resolves.
        replacedProperty = StringUtils.replace(replacedProperty, subVar, 
          replaceVariablesFromProperties(subVar, contextInstance, client, map, checkRecursive));
      } else { // prevent from endless loop
        // Dropping the two ${ characters lowers the ${ count by one, which keeps the loop
        // progressing when a ${ has no closing brace.
        replacedProperty = replacedProperty.substring(0, openVar) + replacedProperty.substring(openVar + 2); 
      }
    }
      
    // Tokens are collected once from the flattened text; StringUtils.replace swaps every
    // occurrence, so a repeated token is fully replaced on its first visit and later visits find
    // nothing to change.
    token = findAllTokens(replacedProperty);
    for (String oneToken : token) {
      String value = null;
      if (map != null) {
        // Lookup uses the whole token including ${ and }; maps from fillVariablesMap are
        // CaseInsensitiveMap, so ${sys.now} matches ${SYS.NOW} there.
        value = map.get(oneToken);
      }
      
      String oneTokenValue = "";
      
      //(1) is there a direct value in the substitution
      if (StringUtils.isNotBlank(value)) {
        //(1.1) test for nested properties 
        value = replaceVariablesFromProperties(value, null, null, map, false);

        // A map value is first resolved with no context or client, so placeholders inside it can
        // use only other map entries and the function forms; process variables and EXT. values
        // nested in map values end up empty.
        replacedProperty = StringUtils.replace(replacedProperty, oneToken, value);
      } else {
        //(2) or could the variable in property has to be found in the variable map
        String completeToken = oneToken;
        // Strips the leading ${ and trailing }, e.g. "${NOW,HH:mm}" becomes "NOW,HH:mm".
        oneToken = oneToken.substring(2,oneToken.length()-1);
        
        if (oneToken.indexOf(",")>-1){
        //(3) or could ${NOW,format} or ${SEZ,format} (or other functions) should be used
          String[] parts = oneToken.split(",");
          // Only the first two comma parts are used and the source is compared without namespace,
          // so ${SYS.NOW,HH:mm} is not treated as a function and becomes "SYS.NOW N/A".
          String source = parts[0].trim();
          String result = parts[1].trim();
          // (defaults for NOW) Date, defaultformat
          if ("NOW".equalsIgnoreCase(source)){
            Date dt = new Date();
            // The second part is a SimpleDateFormat pattern applied to the current time with the
            // default locale and time zone.
            SimpleDateFormat resultFormat = new SimpleDateFormat(result);
            replacedProperty = StringUtils.replace(replacedProperty, completeToken, resultFormat.format(dt));
          }
          // ${SEZ,format} for Sollendzeit
          else if ("SEZ".equalsIgnoreCase(source) && map != null && map.containsKey(SEZ)){
            Date dt = new Date();
            // SEZ in the map is the epoch-millisecond string written by
            // fillVariablesMap(TaskInstance); without that key, as for maps without a task or
            // estimated end, the token falls to the N/A branch.
            dt.setTime(Long.valueOf(map.get(SEZ)));
            SimpleDateFormat resultFormat = new SimpleDateFormat(result);
            replacedProperty = StringUtils.replace(replacedProperty, completeToken, resultFormat.format(dt));
          }
          // unknown, replace with "<source> N/A"
          else{
            // Unknown functions leave a visible marker, e.g. "${FOO,x}" becomes "FOO N/A".
            replacedProperty = StringUtils.replace(replacedProperty, completeToken, source + " N/A");
          }
          
          // no need to go through the rest
          continue;
        }
        else{
          Object variableObject = null;
          String stringVariable = null;

          // (2) no -> then try to fill the token from variable of process context
          if (contextInstance != null) {            
            // Process variables are read by the stripped name, e.g. ${amount} reads variable
            // "amount"; a null variable or a blank toString() result counts as missing.
            if ((variableObject = contextInstance.getVariable(oneToken)) != null) {
              // A process variable that is not a String, such as a number or date, is rendered with toString().
              stringVariable = variableObject.toString();
            }
          }
          if (StringUtils.isNotBlank(stringVariable)) {
            oneTokenValue = stringVariable;
            replacedProperty = StringUtils.replace(replacedProperty, completeToken, oneTokenValue);
          } else 
            if (oneToken.toUpperCase().startsWith(nameSpaceExtensions)) { // may it is an extension   
              
              // zuerst wird es mit dem Prozess-Namen gesucht ...
              if (contextInstance != null) {
                // EXT. values are looked up first along the path token name, process-definition
                // name, client name, which reads the process instance and its client from the
                // context.
                oneTokenValue = DefaultConfiguration.getPropertyValueByPath(new String[]{oneToken, 
                    contextInstance.getProcessInstance().getProcessDefinition().getName(), 
                    contextInstance.getProcessInstance().getClient().getName()});
              }
              
              // und, wenn nicht gefunden, dann mit dem Client-Namen
              if (StringUtils.isBlank(oneTokenValue)){
                if(client != null){
                  // The fallback path drops the process-definition level; with no client the value
                  // stays empty and the token is replaced by "".
                  oneTokenValue = DefaultConfiguration.getPropertyValueByPath(new String[]{oneToken, client.getName()});
                }
              }
              
              // bei fehlendem Wert (nicht definiert im User Konfigurationsbereich) ein ""
              replacedProperty = StringUtils.replace(replacedProperty, completeToken, oneTokenValue);  
            } else {
              // Unknown non-extension tokens vanish, e.g. "Dear ${missing}" becomes "Dear ".
              replacedProperty = StringUtils.replace(replacedProperty, completeToken, "");
            }
          
          //if the result of the last substitution contains a $, search again for more tokens
          if (StringUtils.isNotBlank(oneTokenValue) && oneTokenValue.indexOf("$") > -1) { 
            // Only process-variable and EXT. values reach this check; if one contains $, it is
            // resolved recursively with the same context and every occurrence of the raw value in
            // the text is replaced by the result.
            replacedProperty = StringUtils.replace(replacedProperty, oneTokenValue, 
                        replaceVariablesFromProperties(oneTokenValue, contextInstance, client, map, checkRecursive));
          }
        }
      }
    }
    
    if(replacedProperty!=null){
    	// EncryptionHelper.decode is applied to the whole resolved text, substituted values
    	// included, as the last step.
    	replacedProperty=EncryptionHelper.decode(replacedProperty);
    }
    return replacedProperty;
  }
  
  
  /**
   * returns a map of all available standard variables by examining the according
   * elements in an ExecutionContext
   */
  public static Map<String, String> fillVariablesMap(ExecutionContext executionContext) {
    // The task map already contains node and process entries, so the first element present gives
    // the fullest map; with none present an empty case-insensitive map is returned.
    Map<String, String> vMap = new CaseInsensitiveMap();
    
    if (executionContext.getTaskInstance() != null) {
      vMap = fillVariablesMap(executionContext.getTaskInstance());
      
    } else if (executionContext.getNodeInstance() != null) {
      vMap = fillVariablesMap(executionContext.getNodeInstance());
      
    } else if (executionContext.getProcessInstance() != null) {
      vMap = fillVariablesMap(executionContext.getProcessInstance());
    }
    
    return vMap;
  }

    /**
   * returns a map of all available standard variables by examining the available
   * info in a given Client
   */
  public static Map<String, String> fillVariablesMap(Client client) {
    // The client must be non-null, since its id and name are read unconditionally.
    Map<String, String> vMap = new CaseInsensitiveMap();
    
    vMap.put(VariablesHelper.NOW, new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
    vMap.put(VariablesHelper.BASE_LINK, LinkHelper.getBaseUrl(client));
    vMap.put(VariablesHelper.ROOT_LINK, LinkHelper.getRootUrl(client));
    vMap.put(VariablesHelper.CLIENT_ID, client.getId().toString());
    vMap.put(VariablesHelper.CLIENT_NAME, client.getName());
        
    // new access point
    vMap.put(VariablesHelper.TODO_CLIENT_LINK, LinkHelper.getBaseUrl(client) + "client/todo/index.htm");
    vMap.put(VariablesHelper.PM_CLIENT_LINK, LinkHelper.getBaseUrl(client) + "client/processmanager/index.htm");
    
    return vMap;
  }

    /** returns a map of all available standard variables concerning a tasks' ExecutionContext
   * by examining the according elements in a given token
   */
  public static Map<String, String> fillVariablesMap(Token token) {
    // If the node has task instances but none belongs to this token, the map stays empty rather
    // than falling back to the node; with several matching tasks the last one iterated from the
    // set wins.
    Map<String, String> vMap = new CaseInsensitiveMap();;
    // When the token has no node instance there are no task instances, so the process instance
    // branch below is used.
    Set<TaskInstance> taskInstances = token.getNodeInstance() != null ? token.getNodeInstance().getTaskInstances() : null;
    
    if (taskInstances != null && !taskInstances.isEmpty()) {
      for (TaskInstance ti : taskInstances) {
        if (ti != null && ti.getToken().equals(token)) {
          vMap = fillVariablesMap(ti);
        }
      }
    } else if (token.getNodeInstance() != null) {
      vMap = fillVariablesMap(token.getNodeInstance());
      
    } else if(token.getProcessInstance() != null) {
      vMap = fillVariablesMap(token.getProcessInstance());
    }
    
    return vMap;
  }
  

  /**
   * returns a map of all available standard variables concerning a ProcessInstance
   * by examining the according elements in a given ProcessInstance
   */
  public static Map<String, String> fillVariablesMap(final ProcessInstance processInstance) {
    // Starts from the client map, so every process-level map also carries NOW, the links and the
    // client entries.
    Map<String, String> map = fillVariablesMap(processInstance.getClient());

    map.put(VariablesHelper.PD_NAME, processInstance.getProcessDefinition().getName());
    map.put(VariablesHelper.PD_ID, processInstance.getProcessDefinition().getId().toString());
    map.put(VariablesHelper.PI_NAME, processInstance.getName());
    map.put(VariablesHelper.PI_DESCRIPTION, processInstance.getDescription());
    // Concatenating with "" turns a null business id into the text "null" rather than a null
    // value.
    map.put(VariablesHelper.BUSINESS_ID, processInstance.getBusinessId()+"");
    map.put(VariablesHelper.PI_ID, processInstance.getId()+"");
    // Sets the deprecated NOW key beside the SYS.NOW entry inherited from the client map, both
    // formatted dd.MM.yyyy.
    map.put(VariablesHelper.DEPRECATED_NOW, new SimpleDateFormat("dd.MM.yyyy").format(new Date()));

    //adding deprecated entries
    map.put(VariablesHelper.DEPRECATED_PD_NAME, processInstance.getProcessDefinition().getName());
    map.put(VariablesHelper.DEPRECATED_PI_NAME, processInstance.getName());
    map.put(VariablesHelper.DEPRECATED_PI_DESCRIPTION, processInstance.getDescription());
    map.put(VariablesHelper.DEPRECATED_PI_ID, processInstance.getId()+"");
    map.put(VariablesHelper.DEPRECATED_BASE_LINK, LinkHelper.getBaseUrl(processInstance.getClient()));
    
    return map;
  }
  

  public static Map<String, String> fillVariablesMap(final NodeInstance nodeInstance) {
    Map<String, String> map = fillVariablesMap(nodeInstance.getProcessInstance());
    map.putAll(fillVariablesMap(nodeInstance.getProcessInstance()));
    
    // Node entries are added after the process map, so BASE_LINK here is recomputed from the
    // node's client and replaces the process-level value.
    map.put(VariablesHelper.NODE_NAME, nodeInstance.getName());
    map.put(VariablesHelper.NODE_ID, nodeInstance.getId()+"");
    map.put(VariablesHelper.PI_ID, nodeInstance.getProcessInstance().getId()+"");
    map.put(VariablesHelper.BASE_LINK, LinkHelper.getBaseUrl(nodeInstance.getClient()));
        
    map.put(VariablesHelper.DEPRECATED_NODE_NAME, nodeInstance.getName());
    map.put(VariablesHelper.DEPRECATED_NODE_ID, nodeInstance.getId()+"");
    map.put(VariablesHelper.DEPRECATED_PI_ID, nodeInstance.getProcessInstance().getId()+"");
    map.put(VariablesHelper.DEPRECATED_BASE_LINK, LinkHelper.getBaseUrl(nodeInstance.getClient()));
   
    return map;
  }
  
  
  /**
   * returns a map of all available standard variables concerning a TaskInstance
   * by examining the according elements in a given TaskInstance
   */
  @SuppressWarnings("unchecked")
  public static Map<String, String> fillVariablesMap(final TaskInstance taskInstance) {
    // The node map supplies process, client and node entries; task entries are put on top and win
    // on any shared key.
    Map<String, String> map = fillVariablesMap(taskInstance.getNodeInstance());
    
    map.put(VariablesHelper.TASK_ID, taskInstance.getId()+"");
    map.put(VariablesHelper.TASK_DESCRIPTION, taskInstance.getDescription());
    map.put(VariablesHelper.TASK_NAME, taskInstance.getName());
    map.put(VariablesHelper.TASK_LINK, LinkHelper.getBaseUrl(taskInstance.getClient()) + 
        "client/todo/index.htm?TaskInstance=" + taskInstance.getId());
    // The estimated end is stored as epoch milliseconds taken from its Date, for later
    // ${SEZ,pattern} formatting; the key is absent when no end is set.
    if(taskInstance.getNodeInstance().getEstimatedEnd()!=null){
	    map.put(VariablesHelper.SEZ, String.valueOf(taskInstance.getNodeInstance().getEstimatedEnd().getTime().getTime()));        
	}

    // Recipient keys exist only when a pooled actor or actor is assigned; otherwise their tokens
    // resolve to "" unless the context has a variable named after the stripped token.
    if(taskInstance.getPooledActor()!=null){
      map.put(VariablesHelper.RECIPIENT_GROUP_NAME, taskInstance.getPooledActor().getName());        
    }
    if(taskInstance.getActor()!=null){
      map.put(VariablesHelper.RECIPIENT_NAME, taskInstance.getActor().getName());        
      map.put(VariablesHelper.RECIPIENT_FIRSTNAME, taskInstance.getActor().getNamefirst());        
      map.put(VariablesHelper.RECIPIENT_LASTNAME, taskInstance.getActor().getNamelast());        
    }    
    
    map.put(VariablesHelper.BASE_LINK, LinkHelper.getBaseUrl(taskInstance.getClient()));
     
    //adding deprecated entries
    map.put(VariablesHelper.DEPRECATED_TASK_ID, taskInstance.getId()+"");
    map.put(VariablesHelper.DEPRECATED_TASK_DESCRIPTION, taskInstance.getDescription());
    map.put(VariablesHelper.DEPRECATED_TASK_NAME, taskInstance.getName());
    map.put(VariablesHelper.DEPRECATED_TASK_LINK, LinkHelper.getBaseUrl(taskInstance.getClient()) + 
        "client/todo/index.htm?TaskInstance=" + taskInstance.getId());
    if(taskInstance.getNodeInstance().getEstimatedEnd()!=null){
      map.put(VariablesHelper.DEPRECATED_SEZ, String.valueOf(taskInstance.getNodeInstance().getEstimatedEnd().getTime().getTime()));	    
    }
    map.put(VariablesHelper.DEPRECATED_BASE_LINK, LinkHelper.getBaseUrl(taskInstance.getClient()));

    //AdHoc
    if(taskInstance.getActor()!=null){
        // The adHoc and notification aliases carry the same first and last names of the task
        // actor.
        map.put(VariablesHelper.DEPRECATED_adHocFirstName, taskInstance.getActor().getNamefirst());
        map.put(VariablesHelper.DEPRECATED_adHocLastName, taskInstance.getActor().getNamelast());
        map.put(VariablesHelper.DEPRECATED_notificationFirstName, taskInstance.getActor().getNamefirst());
        map.put(VariablesHelper.DEPRECATED_notificationLastName, taskInstance.getActor().getNamelast());
    }     

    return map;
  } 

  /*
   * Searches within the variables-String property for assignment tokens
   * like ${...}. Returns all ${...} expressions found
   */
  private static ArrayList<String> findAllTokens(final String property) {
    // Each ${ starts a token running to the next }, e.g. "a ${X} b ${Y}" gives "${X}" and "${Y}"
    // in text order.
    ArrayList<String> token = new ArrayList<String>();
    String part = property;
    
    while (StringUtils.contains(part, "${")) {
      part = StringUtils.substringAfter(part, "${");
      token.add("${" + StringUtils.substringBefore(part, "}") + "}");
    }
    
    // The list is returned unchanged; deprecated tokens only trigger warnings and are still
    // resolved through their own map keys.
    findDeprecatedVariables(token);
    return token;
  } // findAllTokens()
  
  
  
  
  private static ArrayList<String> findDeprecatedVariables(final ArrayList<String> property) {
    // The table is rebuilt on every call and maps each deprecated token to its SYS. replacement
    // only for the warning text.
    Hashtable<String, String> deprecVars = new Hashtable<String, String>();
    deprecVars.put(VariablesHelper.DEPRECATED_PD_NAME, VariablesHelper.PD_NAME);
    deprecVars.put(VariablesHelper.DEPRECATED_PI_NAME, VariablesHelper.PI_NAME);
    deprecVars.put(VariablesHelper.DEPRECATED_PI_ID, VariablesHelper.PI_ID);
    deprecVars.put(VariablesHelper.DEPRECATED_PI_DESCRIPTION, VariablesHelper.PI_DESCRIPTION);
    deprecVars.put(VariablesHelper.DEPRECATED_TASK_NAME, VariablesHelper.TASK_NAME);
    deprecVars.put(VariablesHelper.DEPRECATED_NODE_NAME, VariablesHelper.NODE_NAME);
    deprecVars.put(VariablesHelper.DEPRECATED_TASK_ID, VariablesHelper.TASK_ID);
    deprecVars.put(VariablesHelper.DEPRECATED_NODE_ID, VariablesHelper.NODE_ID);
    deprecVars.put(VariablesHelper.DEPRECATED_TASK_LINK, VariablesHelper.TASK_LINK);
    deprecVars.put(VariablesHelper.DEPRECATED_TASK_DESCRIPTION, VariablesHelper.TASK_DESCRIPTION);
    deprecVars.put(VariablesHelper.DEPRECATED_BASE_LINK, VariablesHelper.BASE_LINK);
    deprecVars.put(VariablesHelper.DEPRECATED_SEZ, VariablesHelper.SEZ);
    deprecVars.put(VariablesHelper.DEPRECATED_NOW, VariablesHelper.NOW);
    
    // Each occurrence warns separately, so a template using ${taskName} twice logs two warnings.
    for (int i = 0; i < property.size(); i ++) {
      if (deprecVars.containsKey(property.get(i))) {
        String oldProperty = property.get(i).toString();
        String newProperty = deprecVars.get(oldProperty);
        
        logger.warn("You are using deprecated System Variable \""+oldProperty
            +"\" expression without Namespace. Please use \""+newProperty+"\" instead.");
      }
    }
    return property;
  } // findDeprecatedVariables()
  
  

}
