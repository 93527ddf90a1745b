/*
 * Declares local access to jBPM process definitions, process instances and tokens by primitive
 * long id. Definitions can also be found by name together with a Client, a client id or a version
 * number.
 */
package com.solsarel.bpm.beans;

import com.solsarel.identity.entities.Client;
import java.util.List;
import javax.ejb.Local;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Loads and stores process definitions, instances and tokens for the other beans.
 */
@Local
public interface TemporaryJBPMManager {

	public ProcessDefinition findLatestProcessDefinition(String name, Client clientGot);

	public void deployProcessDefinition(ProcessDefinition processDefinition);

	public List<ProcessDefinition> findAllProcessDefinitionVersions(String name, long clientId);

	public ProcessDefinition loadProcessDefinition(long processDefinitionId);

	public ProcessDefinition getProcessDefinition(long processDefinitionId);

	public List<ProcessInstance> findProcessInstances(long processDefinitionId);

	/**
	 * Unlike findLatestProcessDefinition, this lookup takes no client, only a name and an exact
	 * version.
	 */
	public ProcessDefinition findProcessDefinition(String name, int version);

	public ProcessInstance loadProcessInstance(long processInstanceId);

	public ProcessInstance getProcessInstance(long processInstanceId);

	public Token getToken(long tokenId);
}
