package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.util.WsContextHelper;
import com.solsarel.util.query.QueryHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebService;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.dto.ProcessInstanceDto;
import org.jbpm.graph.exe.ProcessInstance;

@WebService(
  // Map the WSDL
  name = "ProcessInstanceManager",
  targetNamespace 
    = "http://www.vendor.example/ProcessInstanceManager",
  portName = "ProcessInstanceManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({LicenseInterceptor.class, 
UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class,
  LoomInjection.class})
public class ProcessInstanceManagerImpl implements ProcessInstanceManager {

  @EJB private IdentityManager identityManager;
  
  @Resource private WebServiceContext wsContext;
  
  // Returns every matching instance with no paging.
  @Override
  public List<ProcessInstanceDto> findProcessInstancesExport() {
    StringBuilder strQuery = new StringBuilder();

    //use a new Constructor of ProcessInstanceDto
    strQuery.append(
      "select new org.jbpm.graph.dto.ProcessInstanceDto(pi.name, pi.processDefinition.name,pi.start,pi.end,pi.scheduledEnd,pi.creationUser.name,pi.creationUser.namefirst,pi.creationUser.namelast, pi.processVariableIndex.value1, pi.processVariableIndex.value2, pi.processVariableIndex.value3, pi.processVariableIndex.value4, pi.processVariableIndex.value5, pi.processVariableIndex.value6, pi.processVariableIndex.value7, pi.processVariableIndex.value8, pi.processVariableIndex.value9, pi.processVariableIndex.value10, pi.countBlogEntries)");
    strQuery.append(" from ");
    strQuery.append(ProcessInstance.class.getName());
    strQuery.append(" pi");
    // Only instances of the caller's own client that are neither archived nor deleted are
    // exported, so the result never mixes clients.
    strQuery.append(" WHERE pi.client = :cli AND pi.archive = false AND pi.deleted = false");

    Map<String, Object> queryParameter = new HashMap<String, Object>();
    // The client is bound as a parameter instead of being concatenated into the query string.
    queryParameter.put("cli", identityManager.getCurrentClient());

    // Sorting from the web service context is applied after the WHERE clause is complete, because
    // ORDER BY has to follow it in the query text.
    strQuery = WsContextHelper.sorting(wsContext, strQuery, "pi");

    Query q;
    q = QueryHelper.createQuery(strQuery.toString(), queryParameter, this, false, false,
        false, false, false, false, false, null, "pi");

    List<ProcessInstanceDto> res = q.getResultList();

    return res;
  }
}
