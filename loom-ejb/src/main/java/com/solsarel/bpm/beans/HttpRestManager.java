package com.solsarel.bpm.beans;

import java.util.Map;

import javax.ejb.Local;
import javax.ws.rs.core.UriInfo;

import org.jbpm.graph.exe.Token;

/**
 * Manager for HTTP REST Requests. The request is passes to the given URL.
 * 
 */
@Local
public interface HttpRestManager {

	/**
	 * Request method GET
	 * TODO: add other methods
	 * 
	 * @param token
	 * @return
	 */
	public String execute(Token token, Map<String, String> pMap) throws Exception;

	/**
	 * A GET request taken from the REST URI info.
	 */
	public String httpRequest(UriInfo url);

	/**
	 * Calls the endpoint for the token with the given id.
	 */
	public String endpointRequest(String endpoint, Long processInstanceIdGot);
	
	/**
	 * Leave the Token -- must be a Token type decision-EventHandler, otherwise throw an exception
	 * @param token
	 * @throws Exception
	 */
	public void executeHandler(Token token, Map<String, String> parameterMap) throws Exception;
}
