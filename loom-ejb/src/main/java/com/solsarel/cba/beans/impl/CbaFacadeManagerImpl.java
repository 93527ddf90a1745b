/*
 * Exposes a SOAP web service, as a stateless EJB in the "loom" security domain, that turns
 * tab-separated text requests into calls on the process, node, task, identity and mail beans and
 * into JPQL queries. Each working operation first sets the interceptor's HANDLE_EXCEPTION flag to
 * false for the current request. It then dispatches on a table_id or function string and builds a
 * result as a header line plus tab-separated rows. Any failure becomes a CbaException whose
 * message carries the cause and its first stack frame. Field values travel with tab, newline and
 * carriage return replaced by the tokens &#006;, &#005; and &#004;, and incoming values are turned
 * back before use.
 */
package com.solsarel.cba.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.beans.impl.JBossLoginContextFactory;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.bpm.exceptions.NoTransitionSelectedException;
import com.solsarel.cba.CbaException;
import com.solsarel.cba.CbaExceptionBean;
import com.solsarel.cba.beans.CbaFacadeManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.xml.FormXMLHelper;

import java.net.URLEncoder;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Being stateless, the bean keeps nothing between calls in its fields; every field is the logger
 * or an injected collaborator, and per-call state lives in local variables.
 */
@WebService(name = "CbaFacadeManager", portName = "CbaFacadeManager", targetNamespace = "http://www.cba.example/CbaFacadeManager")
@Stateless
@SecurityDomain("loom")
public class CbaFacadeManagerImpl implements CbaFacadeManager {
	private Log logger = LogFactory.getLog(this.getClass());
	@EJB
	private ProcessVariableManager processVariableManager;
	@EJB
	private ProcessInstanceManager processInstanceManager;
	@EJB
	private ProcessDefinitionManager processDefinitionManager;
	@EJB
	private IdentityManager identityManager;
	@EJB
	private GenericEntityManager genericEntityManager;
	@EJB
	private NodeManager nodeManager;
	@EJB
	private TaskManager taskManager;
	@EJB
	private LoomEmailManager mailManager;

	/**
	 * Used for the direct JPQL queries and finds below, alongside the manager beans that own the
	 * same kinds of entities.
	 */
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * Gives access to the message context of the call being served, where each operation stores
	 * the interceptor flag.
	 */
	@Resource
	private WebServiceContext wsContext;

	/**
	 * (A): Access code
	 */
	@Override
	public String AccessCode(String parameter) throws CbaException {
		return null;
	}

	/**
	 * (L): User login
	 */
	@Override
	public String Login(String login) throws CbaException {
		return null;
	}

	/**
	 * (O): User logout
	 */
	@Override
	public void Logout(String session) throws CbaException {
	}

	/**
	 *
	 * (C): Counter
	 */
	@Override
	public int Counter(String session, String counter_id) throws CbaException {
		return 0;
	}

	/**
	 * (TB): Transaction begin
	 */
	@Override
	public int TransactionBegin(String session) throws CbaException {
		return 0;
	}

	/**
	 * (TE): Transaction end (Commit / Rollback)
	 */
	@Override
	public void TransactionEnd(String session, String parameter)
			throws CbaException {
	}

	/**
	 * (TN): Transaction number
	 */
	@Override
	public int TransactionNumber(String session) throws CbaException {
		return 0;
	}

	/**
	 * (S): Select
	 */
	@Override
	public String Select(String sessionId, String table_id, String filter,
			String sort, String string, int count, int start)
			throws CbaException {

		// The flag is put into the message context before the try block, so it is already set when
		// the catch block below throws its CbaException.
		wsContext.getMessageContext().put(
				WSExceptionInterceptor.HANDLE_EXCEPTION, false);

		try {

			String csvHeader = "";
			String csvContent = "";
			switch (table_id) {
			case "tim_process":
				// The filter carries a four-character prefix before the instance id, so "pid=42"
				// becomes 42; a non-numeric rest throws NumberFormatException, which the catch
				// turns into a CbaException.
				ProcessInstance pi = processInstanceManager
						.findProcessInstanceByID(Long.parseLong(filter
								.substring(4)));
				// The four keys put next are added to the map returned here, so they come out as
				// ordinary variable columns after the process variables.
				Map<String, Object> vars = pi.getContextInstance()
						.getVariables();
				vars.put("creator", pi.getCreationUser().getEmail());
				vars.put("creator_recid", pi.getCreationUser().getId()
						.toString());
				vars.put("creation_date",
						EntityHelper.simpleDateFormat.format(pi
								.getCreationTimeStamp().getTime()));
				vars.put("user_recid", identityManager.getCurrentUser().getId()
						.toString());
				// Five fixed columns come first; recid and pid both hold the instance id, and the
				// filename column is filled with the process definition name.
				csvHeader = "recid\tpid\tname\tdescription\tfilename";
				csvContent = pi.getId() + "\t" + pi.getId() + "\t"
						+ pi.getName() + "\t" + pi.getDescription() + "\t"
						+ pi.getProcessDefinition().getName();
				// Each variable adds its header column and its value column in the same pass,
				// which keeps header and content aligned; a variable whose value is not a String
				// fails the cast and ends in a CbaException.
				for (String nOne : vars.keySet()) {
					csvHeader = csvHeader + "\t" + nOne;
					String value = (String) vars.get(nOne);

					if (value != null) {
						// Escapes the row and field separators so a value cannot break the
						// tab-separated layout, e.g. "a\tb" is sent as "a&#006;b".
						value = value.replace("\t", "&#006;")
								.replace("\n", "&#005;").replace("\r", "&#004;");
						// Only a value that both starts with "{" and ends with "}" is rewritten,
						// and then every brace in it is replaced, e.g. {"x":{"y":1}} becomes
						// jsonOpen "x":jsonOpen "y":1 jsonClose jsonClose.
						if (value.startsWith("{") && value.endsWith("}")) {
							value = value.replaceAll("\\{", "jsonOpen ");
							value = value.replaceAll("\\}", " jsonClose");
						}
					} else {
						value = "";
					}

					csvContent = csvContent + "\t" + value;
				}

				break;
			case "tim_identity":

				// Only the first "&"-separated part is read; "email=ABC&x=1" gives the lower-cased
				// address "abc".
				String[] filters = filter.split("&");
				String email = filters[0].replace("email=", "").toLowerCase();

				// Ten columns; each membership row below fills them in order: empty @state,
				// membership id, client id, membership name as group_par, empty reason, 0, empty
				// decision, the email, parent group id, and 0.
				csvHeader = "@state\trecid\tcomp_recid\tgroup_par\treason\ttrans_recid\tdecision\temail\tgroup_recid\thist_recid";

				// ignore select for sys.*
				if (StringUtils.isNotBlank(email)
						&& !email
								.toLowerCase()
								.startsWith("SYS.".toLowerCase())) {
					// Addresses starting with "sys." in any case are skipped, so the result is
					// then just the header followed by a newline.
					Query membershipQuery = entityManager
							.createQuery("select o from "
									+ Membership.class.getName()
									+ "  o where lower(o.user.email) = :email");
					membershipQuery.setParameter("email", email);
					@SuppressWarnings("unchecked")
					List<Membership> result = membershipQuery.getResultList();
					for (Membership member : result) {
						// Every row starts with a tab for the empty @state column and ends with a
						// newline, so content carries a trailing newline.
						csvContent = csvContent + "\t" + member.getId() + "\t"
								+ member.getClient().getId() + "\t"
								+ member.getName() + "\t" + "\t" + "0" + "\t"
								+ "" + "\t" + email + "\t"
								+ member.getParent().getId() + "\t" + "0\n";
					}
				}
				break;
			default:
				break;
			}

			logger.debug("CSV variables: " + csvHeader);
			logger.debug("CSV variables: " + csvContent);
			// An unknown table_id leaves both parts empty, and the result is a single newline.
			return csvHeader + "\n" + csvContent;

		} catch (Exception e) {
			// When there is a cause, its toString and its first stack frame form the message;
			// otherwise only the exception's own localized message is used, with no frame.
			String error = e.getLocalizedMessage();
			String stack = "";
			if (e.getCause() != null) {
				error = e.getCause().toString();
				if (e.getCause().getStackTrace().length > 0) {
					stack = "   " + e.getCause().getStackTrace()[0].toString();
				}
			}
			// The second argument is null, so no fault bean travels with this error.
			throw new CbaException(error + stack, null);
		}
	}

	/**
	 * (V): Value List
	 */
	@Override
	public String ValueList(String session_id, String table_id, String filter,
			String sort, String attributes, String string) throws CbaException {

		wsContext.getMessageContext().put(
				WSExceptionInterceptor.HANDLE_EXCEPTION, false);

		try {
			String result = "";

			switch (table_id) {
			case "tim_status":
				// Expects the filter as "pdef_recid=<id>", e.g. "pdef_recid=7" lists the nodes of
				// definition 7 as id and name rows.
				List<Node> nodes = nodeManager
						.findNodesByProcessDefinitionID(Long.parseLong(filter
								.replace("pdef_recid=", "")));
				result = "recid\tstatus_id\n";
				for (int i = 0; i < nodes.size(); i++) {
					result = result + nodes.get(i).getId() + "\t"
							+ nodes.get(i).getName() + "\n";
				}
				break;
			case "tim_client":
				result = "recid\tclient_id\n";
				// Clients with an id of 1 or lower are left out of the list, which is sorted by
				// name.
				Query clientQuery = entityManager.createQuery("select o from "
						+ Client.class.getName()
						+ " o where o.id >1 order by o.name");
				@SuppressWarnings("unchecked")
				List<Client> clients = clientQuery.getResultList();
				for (Client client : clients) {
					result = result + client.getId() + "\t" + client.getName()
							+ "\n";
				}
				break;
			case "tim_group":
				// Expects the filter as "comp_recid=<id>"; groups are listed only for that client.
				long clientId = Long.valueOf(filter.replace("comp_recid=", ""));
				result = "recid\tgroup_id\n";
				Query groupQuery = entityManager
						.createQuery("select o from "
								+ Group.class.getName()
								+ " o where  o.client.id=:clientId and o.name not like :groupPrefix and o.tempTarget is null order by o.name");
				groupQuery.setParameter("clientId", clientId);
				// "SYS.".toLowerCase() yields "sys.", so the bound pattern is "sys.%" and groups
				// with that prefix are hidden, as are groups with a tempTarget.
				groupQuery.setParameter("groupPrefix",
						"SYS.".toLowerCase() + "%");
				@SuppressWarnings("unchecked")
				List<Group> groups = groupQuery.getResultList();
				for (Group group : groups) {
					result = result + group.getId() + "\t" + group.getName()
							+ "\n";
				}
				break;
			case "tim_identity":
				result = "email\n";
				// The filter needs at least two "&"-parts; with only one, filters[1] throws
				// ArrayIndexOutOfBoundsException and the caller gets a CbaException.
				String[] filters = filter.split("&");
				long clientIdForUsers = Long.valueOf(filters[0].replace(
						"comp_recid=", ""));
				// Splits on "@" or "=", so "group=Sales,HR" gives ["group", "Sales,HR"]; a missing
				// or blank value falls back to all users of the client.
				String[] groupParam = filters[1].split("@|=");
				Query usersQuery = null;
				if (groupParam.length > 1
						&& !StringUtils.isBlank(groupParam[1])) {
					String[] groupNames = groupParam[1].split(",");
					List<String> groupNameList = new ArrayList<>();
					for (String one : groupNames) {
						groupNameList.add(one);
					}
					// Lists distinct emails of the client's users who hold a membership in one of
					// the named groups, skipping temporary groups and empty or null emails.
					usersQuery = entityManager
							.createQuery("select distinct u.email from "
									+ User.class.getName()
									+ " u, "
									+ Membership.class.getName()
									+ " m where u = m.user and u.email is not null and u.email != '' AND m.parent.tempTarget is null AND m.parent.name in :groups and u.client.id=:clientId order by u.email");
					usersQuery.setParameter("groups", groupNameList);
				} else {
					usersQuery = entityManager
							.createQuery("select distinct u.email from "
									+ User.class.getName()
									+ " u where u.client.id=:clientId and u.email is not null and u.email != '' order by u.email");
				}
				// clientId is bound after the branch because both query texts use it.
				usersQuery.setParameter("clientId", clientIdForUsers);
				@SuppressWarnings("unchecked")
				List<String> emailResult = usersQuery.getResultList();
				for (String email : emailResult) {
					// Emails are lower-cased on output only; the query itself matches and orders
					// the stored values.
					result = result + email.toLowerCase() + "\n";
				}
				break;
			case "tim_usergroups":
				String[] userFilters = filter.split("&");
				String email = userFilters[0].replace("email=", "")
						.toLowerCase();
				// The optional second part "comp_recid=<id>" restricts memberships to one client;
				// without it memberships across all clients are listed.
				Long comp_recid = userFilters.length > 1 ? Long
						.valueOf(Long.parseLong(userFilters[1].replace(
								"comp_recid=", ""))) : null;
				result = "recid\tgroup_id\n";
				if (StringUtils.isNotBlank(email)) {
					// The query text is built only from fixed strings; the email and client values
					// are bound as parameters.
					String sql = "select o from " + Membership.class.getName()
							+ "  o where lower(o.user.email) = :email AND o.parent.tempTarget is null ";
					if (comp_recid != null) {
						sql = sql + " and o.client.id = :client";
					}
					Query membershipQuery = entityManager.createQuery(sql);

					membershipQuery.setParameter("email", email);
					if (comp_recid != null) {
						membershipQuery.setParameter("client", comp_recid);
					}
					@SuppressWarnings("unchecked")
					List<Membership> memberships = membershipQuery
							.getResultList();

					for (Membership member : memberships) {
						// One row per membership, naming the parent group, so a user who belongs
						// to a group through several memberships yields repeated rows.
						result = result + member.getParent().getId() + "\t"
								+ member.getParent().getName() + "\n";
					}
				}
				break;
			default:
				break;
			}
			return result;
		} catch (Exception e) {
			// Unlike Select, the stack trace is printed before the same message mapping is
			// applied.
			e.printStackTrace();

			String error = e.getLocalizedMessage();
			String stack = "";
			if (e.getCause() != null) {
				error = e.getCause().toString();
				if (e.getCause().getStackTrace().length > 0) {
					stack = "   " + e.getCause().getStackTrace()[0].toString();
				}
			}
			throw new CbaException(error + stack, null);
		}
	}

	/**
	 * (VG): Value Get
	 */
	@Override
	public String ValueGet(String property, String table_id, String filter,
			String sort, String attr_id, String string) throws CbaException {
		return null;
	}

	/**
	 * (SS): Status set
	 */
	@Override
	public void StatusSet(String session_id, String table_id, int status,
			String filter, String flag) throws CbaException {
	}

	/**
	 * (EF): Execute function
	 */
	@Override
	public String ExecuteFunction(String sessionId, String table_id,
			int data_recid, String fct, String parameter, String flag)
			throws CbaException {

		wsContext.getMessageContext().put(
				WSExceptionInterceptor.HANDLE_EXCEPTION, false);

		try {
			String res = "";

			// fct selects one of four actions; any other value does nothing and returns an empty
			// string.
			if (fct.compareTo("create-process") == 0) {
				Client targetClient = null;
				// A non-zero data_recid names the client under which the instance is created; 0
				// creates it as the calling user.
				if (data_recid != 0) {
					targetClient = entityManager.find(Client.class,
							Long.valueOf(data_recid));
				}
				// parameter must hold a header line and a value line; the -1 limit keeps trailing
				// empty fields, so "a\t\t" splits into three fields.
				String[] split = parameter.split("\n");
				final String[] names = split[0].split("\t", -1);
				final String[] vals = split[1].split("\t", -1);

				// Thrown inside the try, this exception is caught by the CbaException clause below
				// and reaches the caller unchanged.
				if (names.length != vals.length) {
					throw new CbaException(
							"Error happened when parsing variables CSV", null);
				}

				// Values are positional: 0 is the definition name, 1 the instance name, 2 an
				// optional description, 3 to 12 name variables for index fields, and 13 onward are
				// process variables.
				String processDefinitionName = vals[0];
				String instanceName = vals[1];
				WSEntity processInstance = new WSEntity();
				processInstance.setPropertyStringValue("name", instanceName);
				if ((vals.length >= 3) && StringUtils.isNotBlank(vals[2])) {
					processInstance
							.setPropertyStringValue(
									"description",
									vals[2].replace("&#006;", "\t")
											.replace("&#005;", "\n")
											.replace("&#004;", "\r"));
				}
				final WSEntity processVariables = new WSEntity();
				// Columns from 13 are turned back from the escape tokens and then URL-encoded as
				// UTF-8, e.g. "a b" is stored as "a+b"; blank values are stored as they are.
				for (int i = 13; i < names.length; i++) {
					String tmpVal = vals[i];
					if (StringUtils.isNotBlank(tmpVal)) {
						tmpVal = tmpVal.replace("&#006;", "\t")
								.replace("&#005;", "\n")
								.replace("&#004;", "\r");
						tmpVal = URLEncoder.encode(tmpVal, "UTF-8");
					}
					processVariables.setPropertyStringValue(names[i], tmpVal);

				}
				ProcessInstance pi = null;
				if (targetClient == null) {
					pi = processInstanceManager
							.createProcessInstanceByPDName(processDefinitionName,
									processInstance, processVariables);
				} else {
					// Logs in as "<client name>/sys.starter" with the configured starter password
					// and creates the instance inside Subject.doAs, so it runs under that subject;
					// the inner finally logs out even when creation throws.
					LoginContext loginContext;
					try {
						// create the instance as the target client's starter user
						loginContext = JBossLoginContextFactory
								.createLoginContext(
										targetClient.getName() + "/sys.starter",
										DefaultConfiguration.getPropertyValue("starter-user-password"));
						loginContext.login();
						try {
							pi = (ProcessInstance) Subject.doAs(
									loginContext.getSubject(),
									new PrivilegedAction<Object>() {
										@Override
										public Object run() {
											return processInstanceManager
													.createProcessInstanceByPDName(
															vals[0],
															processInstance,
															processVariables);
										}
									});
						} finally {
							loginContext.logout();
						}
					} catch (LoginException e1) {
						// Rethrowing sends the login failure to the generic catch, which wraps it
						// in a CbaException.
						throw e1;
					}
				}

				// With no instance created, the method returns the empty string.
				if (pi != null) {
					ProcessVariableIndex pvi = pi.getProcessVariableIndex();
					// Positions 3 to 12 map to index numbers 1 to 10, e.g. i = 3 gives "1";
					// vals[i] is a variable name, and that variable's current value in the new
					// instance is handed over with it.
					for (int i = 3; i <= 12; i++) {
						String indexNo = (i - 2) + "";
						// get index value of the variable if not blank
						String value = (String) pi.getContextInstance()
								.getVariable(vals[i]);
						// replace new line chars back
						if (StringUtils.isNotBlank(value)) {
							value = value.replace("&#006;", "\t")
									.replace("&#005;", "\n")
									.replace("&#004;", "\r");
						}
						FormXMLHelper.handleIndexField(pvi, indexNo, vals[i],
								value);
					}
					// The index entity is merged once, after all ten fields are set.
					entityManager.merge(pvi);
					// Only an empty name, not a null one, is replaced, e.g. instance 42 of
					// definition "Order" becomes "42 - instance of Order".
					if ("".equalsIgnoreCase(pi.getName())) {
						pi.setName(pi.getId() + " - instance of "
								+ pi.getProcessDefinition().getName());
						entityManager.merge(pi);
					}
					// The result is the new instance id and its name, separated by a tab.
					res = pi.getId().toString();
					res = res + "\t" + pi.getName();
				}

			} else if (fct.compareTo("next-task") == 0) {

				try {
					// data_recid is taken as the task instance id to finish.
					taskManager.setTaskInstanceToDone((long) data_recid);
				} catch (Exception e) {
					e.printStackTrace();

					// thrown directly, the NoTransitionSelectedException is not the cause of another
					Throwable thrown = e instanceof NoTransitionSelectedException ? e : e.getCause();
					// cause and result start equal; result is replaced only when no transition was
					// chosen.
					String cause = thrown.toString();
					String result = thrown.toString();

					// Classes are matched by simple name, ignoring case.
					if (thrown.getClass().getSimpleName()
							.equalsIgnoreCase(
									NoTransitionSelectedException.class
											.getSimpleName())) {
						// Takes the text between the first "[" and the last character, so a
						// message ending "node [17]" yields "17".
						String nodeInstanceId = cause.substring(
								cause.indexOf("[") + 1, cause.length() - 1);

						if (nodeInstanceId != null) {
							// The reply lists the node instance, its node name, then one id and
							// name row per successor, for the caller to choose from.
							result = "\t" + "X" + "\t" + nodeInstanceId + "\n";
							NodeInstance targetNode = nodeManager
									.findNodeInstanceByID(Long
											.valueOf(nodeInstanceId));
							result = result + "val" + "\t"
									+ targetNode.getName() + "\n";
							List<WSEntity> nodes = nodeManager
									.getSuccessorTransitionsOrNodeInstancesByNodeInstance(Long
											.valueOf(nodeInstanceId));

							for (WSEntity node : nodes) {
								result = result
										+ node.getPropertyStringValue("id")
										+ "\t"
										+ node.getPropertyStringValue("name")
										+ "\n";
							}
						}
					}

					// The same text becomes the message and the fault bean; the outer CbaException
					// clause passes it on unchanged.
					throw new CbaException(result, new CbaExceptionBean(result));
				}

			} else if (fct.compareTo("decision") == 0) {
				try {
					// parameter identifies the transition to take, and data_recid the task
					// instance to finish.
					processInstanceManager
							.setDefaultTransitionByIDAndSetTaskInstanceToDone(
									parameter, (long) data_recid);
				} catch (Exception e) {
					System.out.println("ERROR");
					// Rethrown to the generic catch, which builds the CbaException from its cause.
					throw e;
				}
			} else if (fct.compareTo("sendEmail") == 0) {

				// parameter holds a header line and one line per mail; columns are found by the
				// names emailTo, subject and content, so their order is free but each must exist.
				List<String> lines = new ArrayList<>();
				String[] dataLines = parameter.split("\n");
				Collections.addAll(lines, dataLines);

				// Removing the header leaves only data lines in the list.
				List<?> names = Arrays.asList(lines.remove(0).split("\t", -1));

				for (String line : lines) {
					String[] values = line.split("\t", -1);
					String emailTo = values[names.indexOf("emailTo")];
					String subject = values[names.indexOf("subject")];
					String content = values[names.indexOf("content")];
					// Placeholders in subject and content are filled from variables of the current
					// client, recomputed for every line.
					Client currClient = identityManager.getCurrentClient();
					Map<String, String> vMap = VariablesHelper
							.fillVariablesMap(currClient);
					subject = VariablesHelper.replaceVariablesFromProperties(
							subject, null, vMap);
					content = VariablesHelper.replaceVariablesFromProperties(
							content, null, vMap);
					try {
						SystemConfigurationInterface clientProfile = identityManager
								.getCurrentClientProfile();
						EMailMessageDto mail = new EMailMessageDto();
						// The sender is the client profile's default email; each mail is sent as
						// its line is read, so a failure stops the loop after earlier mails went
						// out.
						mail.setFrom(clientProfile.getDefaultEmail());
						mail.addContactTo(emailTo);
						mail.setSubject(subject);
						mail.setContent(content);
						mailManager.sendEMail(mail);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}

				}
			}

			return res;
		} catch (CbaException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();

			String error = e.getLocalizedMessage();
			String stack = "";
			if (e.getCause() != null) {
				error = e.getCause().toString();
				if (e.getCause().getStackTrace().length > 0) {
					stack = "   " + e.getCause().getStackTrace()[0].toString();
				}
			}
			throw new CbaException(error + stack, null);
		}

	}

	/**
	 * (IMP): Import data
	 */
	@Override
	public void ImportData(String property, String table_id, String type,
			String string, String data) throws CbaException {
	}

	/**
	 * (EXP): Export data
	 */
	@Override
	public String ExportData(String property, String table_id, String type,
			String filter, String sort, String flag) throws CbaException {
		return null;
	}

	/**
	 * (SAV): Save
	 */
	@Override
	public String Save(String sessionId, String table_id, String data,
			String flag) throws CbaException {
		wsContext.getMessageContext().put(
				WSExceptionInterceptor.HANDLE_EXCEPTION, false);

		try {

			// Each reply row holds recid, trans_recid, an error flag (I, W or E) and an error text
			// of the form "code|detail".
			String result = "recid\ttrans_recid\t@error_flag\t@error\n";
			String resultRecid = "";
			String resultTransRecid = "0";
			String resultErrorFlag = "I";
			String resultError = "";

			List<String> lines = new ArrayList<>();
			// data is a header line and data rows; the column count is checked only against the
			// first data row, and with no data row get(0) fails and ends in a CbaException.
			String[] dataLines = data.split("\n");
			Collections.addAll(lines, dataLines);
			List<String> names = Arrays.asList(lines.remove(0).split("\t", -1));
			if (names.size() != lines.get(0).split("\t", -1).length) {
				throw new CbaException(
						"Error happened when parsing variables CVS", null);
			}

			switch (table_id) {

			case "tim_process":
				// Only the first data row is used; column 0 is the instance id and the rest are
				// variable values named by the header.
				String[] pvs = lines.get(0).split("\t", -1);
				ProcessInstance pi = processInstanceManager
						.findProcessInstanceByID(Long.parseLong(pvs[0]));
				// The entity is addressed by the root token's node instance id and the class name
				// ProcessVariable, which is how genericEntityManager.merge is told what to update.
				NodeInstance nodeInstance = pi.getRootToken().getNodeInstance();
				WSEntity processVariables = new WSEntity();
				processVariables.setId(nodeInstance.getId());
				processVariables.setClassName("ProcessVariable");

				for (int i = 1; i < pvs.length; i++) {
					String newVal = pvs[i];
					if (StringUtils.isNotBlank(newVal)) {
						newVal = newVal.replace("&#006;", "\t")
								.replace("&#005;", "\n")
								.replace("&#004;", "\r");
						// Same turning back and UTF-8 URL-encoding as in create-process, so values
						// stored both ways match.
						newVal = URLEncoder.encode(newVal, "UTF-8");
					}
					processVariables.setPropertyStringValue(names.get(i), newVal);
				}
				genericEntityManager.merge (processVariables);
				logger.info("Saved variables for process  " + pi.getName());
				result = result + pi.getId().toString() + "\t" + resultTransRecid + "\t" + resultErrorFlag + "\t"
						+ resultError + "\n";
				break;
			case "tim_group":
				// l numbers data lines from 0 for error texts and counts failed lines too.
				int l = 0;
				for (String line : lines) {

					try {
						String[] values = line.split("\t", -1);
						// Columns are looked up by name in the header; a missing column gives
						// index -1 and the line fails.
						String state = values[names.indexOf("@state")];
						String groupName = values[names.indexOf("group_id")];
						Long recid = Long.parseLong(values[names.indexOf("recid")]);
						Group group = null;
						resultRecid = recid.toString();
						resultTransRecid = "0";
						resultErrorFlag = "I";
						resultError = "";
						switch (state) {
						case "I":
							// Inserting an existing name is only a warning; the existing group's
							// id is returned instead of a new one.
							group = identityManager.getGroupByName(groupName);
							if (group != null) {
								// create error 5008 - group with this name
								// exists
								resultError = "5008|" + groupName;
								resultErrorFlag = "W";
							} else {
								group = identityManager.createGroup(groupName);
							}
							resultRecid = group.getId().toString();
							break;
						case "U":
							// An update fails with 5008 when any group already has the requested
							// name, and the rename happens only when no error was set.
							group = entityManager.find(Group.class, recid);
							if (group == null) {
								// create error 5007 - group with this recid not
								// exists
								resultError = "5007|" + recid;
								resultErrorFlag = "E";
							} else {
								if (identityManager.getGroupByName(groupName) != null) {
									resultError = "5008|" + groupName;
									resultErrorFlag = "E";
								}
							}
							if (group != null && !"E".equalsIgnoreCase(resultErrorFlag)) {
								group.setName(groupName);
							}
							break;
						case "D":
							group = entityManager.find(Group.class, recid);
							if (group == null) {
								// create error 5007 - group with this recid not
								// exists
								resultError = "5007|" + recid;
								resultErrorFlag = "E";
							} else {
								// A group that still has children is refused with 5009 rather than
								// removed.
								if (group.getChildren().size() > 0) {
									// create error 5009 - group has chidren and
									// cannot be deleted
									resultError = "5009|" + recid + "|" + group.getName();
									resultErrorFlag = "E";
								} else {
									identityManager.removeGroup(recid);
								}
							}
							break;
						default:
							// create error - wrong set state
							resultError = "1|Data line: " + l + "|wrong State Set " + state;
							resultErrorFlag = "E";
							break;
						}
					} catch (Exception e) {
						// Any exception on a line is turned into a line error, so the finally
						// block below can decide whether to go on.
						resultErrorFlag = "E";
						resultError = "1|Data line: " + l + "|" + e.getMessage();
					} finally {
						// update Respone string
						if ((flag != null) && (flag.indexOf("T") > -1)) {
							result = result + resultRecid + "\t" + resultTransRecid + "\t" + resultErrorFlag + "\t"
									+ resultError + "\n";
						} else {
							if (!"E".equalsIgnoreCase(resultErrorFlag)) {
								result = result + resultRecid + "\t" + resultTransRecid + "\t" + resultErrorFlag + "\t"
										+ resultError + "\n";
							} else {
								// break save operation and create Exception
								throw new CbaException(resultError, null);
							}
						}
						// Incremented in finally, so numbering stays right after a failed line.
						l++;
					}
				}
				break;
			case "tim_identity":
				// Both queries are created once and rebound on every line.
				Query userQuery = entityManager.createQuery("select o from " + User.class.getName()
						+ " o where lower(o.email) = :email and o.client.id= :client");
				Query groupQuery = entityManager.createQuery(
						"select o from " + Group.class.getName() + " o where o.id = :group and o.client.id= :client");

				l = 0;
				for (String line : lines) {

					try {
						resultTransRecid = "0";
						resultErrorFlag = "I";
						resultError = "";
						String[] values = line.split("\t", -1);
						resultRecid = values[names.indexOf("recid")];
						String state = values[names.indexOf("@state")];
						// comp_recid, email and group_recid must be present and numeric for every
						// line, whatever its state.
						Long clientId = Long.parseLong(values[names.indexOf("comp_recid")]);
						String email = values[names.indexOf("email")].toLowerCase();
						Long groupId = Long.parseLong(values[names.indexOf("group_recid")]);
						User timUser = null;

						// check user by email
						try {
							// No match means a new user; more than one match throws
							// NonUniqueResultException, which fails only this line.
							userQuery.setParameter("client", clientId);
							userQuery.setParameter("email", email);
							timUser = (User) userQuery.getSingleResult();
						} catch (NoResultException e) {
							// no result - it is ok for insert or update
							logger.debug("no exisiting user found with email: " + email);
						}
						if ("I".equalsIgnoreCase(state)) {
							// firstname, lastname and locale are optional columns; locale is a
							// language tag such as "de-CH", and without it the client's default
							// language is used.
							String firstName = names.indexOf("firstname") > -1 ? values[names.indexOf("firstname")]
									: null;
							String lastName = names.indexOf("lastname") > -1 ? values[names.indexOf("lastname")] : null;
							String locale = names.indexOf("locale") > -1 ? values[names.indexOf("locale")] : null;
							if (timUser == null) {
								// create User
								timUser = identityManager.createUserInternal(email, email,
										DefaultConfiguration.getPropertyValue("initpass-x-others"),
										locale != null ? Locale.forLanguageTag(locale)
												: identityManager.getCurrentClientProfile().getDefaultLanguage(),
										true);
								timUser.setNamefirst(firstName);
								timUser.setNamelast(lastName);
								timUser.setConfirmed(true);
								Role roleStarter = identityManager.getRoleByName("starter");
								timUser.getRoles().add(roleStarter);
							}
							// The reply carries the user id instead of the recid sent in.
							resultRecid = timUser.getId().toString();
							String groupParameter = values[names.indexOf("group_par")];
							// group_recid 0 means the user is only ensured, with no group
							// assignment.
							if (groupId != 0) {

								// get group by groupId
								Group timGroup = null;
								// The group must belong to the same client; otherwise the line
								// gets 5006, but a user created above stays.
								groupQuery.setParameter("client", clientId);
								groupQuery.setParameter("group", groupId);
								try {
									timGroup = (Group) groupQuery.getSingleResult();
								} catch (NoResultException e) {
									// create error group do not exist
									resultError = "5006|" + groupId;
									resultErrorFlag = "E";
								}
								if (timGroup != null) {
									Membership memberShip = identityManager.findMembershipByGroupAndUser(timGroup,
											timUser);
									// An existing membership is reused, and its name is set to
									// group_par either way.
									if (memberShip == null) {
										memberShip = (Membership) identityManager.addIdentityToGroupInternal(
												timUser.getId(), timGroup.getId());
									}
									memberShip.setName(groupParameter);
									// set standard roles for system groups
									if (timGroup.getName().startsWith("sys.")) {
										switch (timGroup.getName()) {
										case "sys.administration":
											identityManager.addRoleToUserInternal(timUser, "administrator");
											break;
										case "sys.designer":
											identityManager.addRoleToUserInternal(timUser, "deployer");
											identityManager.addRoleToUserInternal(timUser, "processdesigner");
											identityManager.addRoleToUserInternal(timUser, "rulesadministrator");
											break;
										case "sys.control":
											identityManager.addRoleToUserInternal(timUser, "processmanager");
											break;
										default:
											break;
										}
									}
								}
							}
						} else if ("D".equalsIgnoreCase(state)) {

							// Deleting an unknown user fails the line with 5010.
							if (timUser == null) {
								// create error 5010
								resultError = "5010|" + email;
								resultErrorFlag = "E";
							} else {
								// With a group given, only that membership and the roles tied to a
								// system group are removed; the user stays.
								if (groupId != 0) {
									Group group = entityManager.find(Group.class, groupId);
									if (group == null) {
										// create error - group not found
										resultError = "5006|" + groupId;
										resultErrorFlag = "E";
									} else {
										switch (group.getName()) {
										case "sys.administration":
											identityManager.removeRoleFromUserInternal(timUser, "administrator");
											break;
										case "sys.designer":
											identityManager.removeRoleFromUserInternal(timUser, "deployer");
											identityManager.removeRoleFromUserInternal(timUser, "processdesigner");
											identityManager.removeRoleFromUserInternal(timUser, "rulesadministrator");
											break;
										case "sys.control":
											identityManager.removeRoleFromUserInternal(timUser, "processmanager");
											break;
										default:
											break;
										}
										Membership member = identityManager.findMembershipByGroupAndUser(
												(IdentityComposite) entityManager.find(Group.class, groupId), timUser);
										if (member != null) {
											identityManager.removeMembershipInternal(member.getId());
										}
									}
								} else {
									// With group_recid 0, every membership of the user in this
									// client is removed and the user is archived.
									Query membersQuery = entityManager
											.createQuery("select o from " + Membership.class.getName() + " o where "
													+ "o.user.id = :user and o.client.id= :client");
									membersQuery.setParameter("user", timUser.getId());
									membersQuery.setParameter("client", clientId);
									List<?> members = membersQuery.getResultList();
									for (Object member : members) {
										if (member instanceof Membership) {
											identityManager.removeMembershipInternal(((Membership) member).getId());
										}
									}
									genericEntityManager.archive(User.class.getSimpleName(), timUser.getId());
								}
							}
						}
					} catch (Exception e) {
						resultErrorFlag = "E";
						resultError = "1|Data line: " + l + "|" + e.getMessage();
					} finally {
						// update Respone string
						if ((flag != null) && (flag.indexOf("T") > -1)) {
							result = result + resultRecid + "\t" + resultTransRecid + "\t" + resultErrorFlag + "\t"
									+ resultError + "\n";
						} else {
							if (!"E".equalsIgnoreCase(resultErrorFlag)) {
								result = result + resultRecid + "\t" + resultTransRecid + "\t" + resultErrorFlag + "\t"
										+ resultError + "\n";
							} else {
								// break save operation and create Exception
								throw new CbaException(resultError, null);
							}
						}
						l++;
					}
				}
			default:
				break;
			}

			// For tim_process the reply has one row; for the batch tables one row per reported
			// line.
			return result;
		} catch (CbaException e) {
			// CbaExceptions, including those thrown per line, reach the caller with their own
			// message and are not wrapped again.
			throw e;
		} catch (Exception e) {
			// Same message mapping as the other operations: the cause and its first frame when
			// present, otherwise the exception's own message.
			String error = e.getLocalizedMessage();
			String stack = "";
			if (e.getCause() != null) {
				error = e.getCause().toString();
				if (e.getCause().getStackTrace().length > 0) {
					stack = "   " + e.getCause().getStackTrace()[0].toString();
				}
			}
			throw new CbaException(error + stack, null);
		}
	}

	/**
	 * (DF): Document file
	 */
	@Override
	public String DocumentFile(String property, String table_id, int data_recid,
			String doctype_id, String flag) throws CbaException {
		return null;
	}

}
