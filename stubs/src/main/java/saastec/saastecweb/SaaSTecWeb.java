package saastec.saastecweb;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Stand-in for the generated port type of the outside SaaSTec form server (service SaaSTecWebService,
 * namespace saastec/SaaSTecWeb): the operations Loom's CBA form provider calls.
 */
@WebService(name = "SaaSTecWeb", targetNamespace = "saastec/SaaSTecWeb")
public interface SaaSTecWeb {

	@WebMethod
	@WebResult(name = "return")
	String connect(@WebParam(name = "mapKey") String mapKey, @WebParam(name = "configFile") String configFile,
			@WebParam(name = "localeTag") String localeTag, @WebParam(name = "params") String params)
			throws SaaSTecException;

	@WebMethod
	void disconnect(@WebParam(name = "sid") String sid);

	@WebMethod
	@WebResult(name = "return")
	String execute(@WebParam(name = "sid") String sid, @WebParam(name = "interfRecid") int interfRecid,
			@WebParam(name = "recid") int recid, @WebParam(name = "dataRecid") int dataRecid,
			@WebParam(name = "fctId") String fctId, @WebParam(name = "param") String param,
			@WebParam(name = "flag") String flag, @WebParam(name = "ctrlId") String ctrlId) throws SaaSTecException;

	@WebMethod
	void actionHandler(@WebParam(name = "sid") String sid, @WebParam(name = "fct") String fct,
			@WebParam(name = "param") String param) throws SaaSTecException;

	@WebMethod
	@WebResult(name = "return")
	String decisionHandler(@WebParam(name = "sid") String sid, @WebParam(name = "fct") String fct,
			@WebParam(name = "param") String param) throws SaaSTecException;
}
