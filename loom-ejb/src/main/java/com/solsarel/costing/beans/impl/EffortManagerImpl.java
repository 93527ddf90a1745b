/*
 * Implements effort bookkeeping as a stateless EJB that is also published as a SOAP web service.
 * Create and merge operations look up the cost centre by identifier and price the effort: rate and
 * currency come from the cost centre, time efforts get a rounded total, finance efforts a
 * locale-parsed amount. Efforts are tied to a task instance by sharing its parent folder, created
 * on demand, and reads find them through that folder. Reports sum the per-process query by
 * currency.
 */
package com.solsarel.costing.beans.impl;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.costing.Range;
import com.solsarel.costing.beans.EffortManager;
import com.solsarel.costing.entities.CostCenter;
import com.solsarel.costing.entities.Effort;
import com.solsarel.costing.entities.FinanceEffort;
import com.solsarel.costing.entities.TimeEffort;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LazyInitializationInterceptor;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Every method passes through these class-level interceptors; methods marked exclude are reachable
 * only through the local interface, not as SOAP operations.
 */
@Stateless
@WebService(name = "EffortManager", targetNamespace = "http://www.vendor.example/EffortManager", portName = "EffortManagerSOAP")
@SecurityDomain("loom")
@Interceptors({LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class})
public class EffortManagerImpl implements EffortManager {

	private Log logger = LogFactory.getLog(getClass());
	@Resource
	private SessionContext sessionContext;
	@Resource
	private WebServiceContext wsContext;
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	@EJB
	private IdentityManager identityManager;

	/**
	 * Creates an new effort-entity of the given type and associates it to a TI. Efforts can be assossiated to a
	 * costcenter for invoicing.
	 *
	 * @param tiId
	 *            ID of the task-instance for which this effort is used.
	 * @param effortType
	 *            subclass of Effort like TimeEffort or FinanceEffort
	 * @param costcenterStr
	 *            Name (identifier) of the costcenter for which this effort is spended (used for customer-billing)
	 * @param currencyStr
	 *            The currency in which finance-efforts are spended.
	 * @param description
	 *            Description text for this effort.
	 * @param effortStr
	 *            effort in minutes for time-efforts, amount for finance-efforts.
	 */
	@Override
	@WebMethod
	public Effort createEffort(long tiId, String effortType, String costcenterStr, String currencyStr, String description, String effortStr)
			throws ParseException {
		// Inputs are trimmed first, so " 90 " still parses and a padded name still matches a
		// cost-centre identifier; null stays null.
		effortType = StringUtils.trim(effortType);
		costcenterStr = StringUtils.trim(costcenterStr);
		currencyStr = StringUtils.trim(currencyStr);
		description = StringUtils.trim(description);
		effortStr = StringUtils.trim(effortStr);

		// Null when no cost centre has this identifier; the effort is then saved without hourly
		// rate or time total.
		CostCenter costcenter = getCostcenterByName(costcenterStr);

		TaskInstance taskInstance = entityManager.find(TaskInstance.class, tiId);
		taskInstance = (TaskInstance) HibernateHelper.initProxy(taskInstance);
		Folder folder = taskInstance.getParentFolder();
		// getEffortsByTaskInstance finds efforts only through the task's folder, so a task without
		// one gets a folder created before the effort is attached.
		if (folder == null) {
			folder = EntityHelper.createFolderForBasicEntity(taskInstance, entityManager, logger);
		}

		// price branches on the resolved subclass; any Effort subclass other than TimeEffort or
		// FinanceEffort keeps no parsed amount.
		Class<?> effortClass = EntityHelper.getClassForSimpleClassName(effortType, entityManager);

		Effort effort = (Effort) EntityHelper.createBasicEntity(effortClass, effortType, identityManager, logger);
		effort.setDescription(description);
		effort.setCostcenter(costcenterStr);
		// This currency survives only when no cost centre was found; price overwrites it with the
		// cost centre's currency, which is why price runs after these setters.
		effort.setCurrency(currencyStr);
		effort.setParentFolder(folder);
		effort.setEffort(effortStr);
		price(effort, effortStr, costcenter);

		effort.setEffortTarget(taskInstance);
		entityManager.persist(effort);
		return effort;
	}

	/**
	 * Sets the hourly rate and currency of the cost centre on the effort, and the amount: minutes and their total
	 * for a time effort, the parsed amount for a finance effort.
	 */
	private void price(Effort effort, String effortStr, CostCenter costcenter) throws ParseException {
		// Rate and currency follow the cost centre; without one the rate is cleared while any
		// currency already on the effort stays.
		if (costcenter != null) {
			effort.setHourly(costcenter.getHourly());
			effort.setCurrency(costcenter.getCurrency());
		} else {
			effort.setHourly(null);
		}

		if (effort instanceof TimeEffort) {
			TimeEffort timeEffort = (TimeEffort) effort;
			// Time efforts must be whole minutes: Long.parseLong throws NumberFormatException for
			// "1.5" or an empty string.
			timeEffort.setTimeEffort(Long.parseLong(effortStr));
			if (costcenter != null) {
				// Minutes become hours before the rate applies, then round half-up to two places:
				// 50 minutes at 40.0 per hour gives 33.333... and is stored as 33.33.
				Double total = Double.parseDouble(effortStr) / 60.0 * costcenter.getHourly();
				timeEffort.setTotal(new BigDecimal(total).setScale(2, RoundingMode.HALF_UP).doubleValue());
			} else {
				timeEffort.setTotal(null);
			}
		} else if (effort instanceof FinanceEffort) {
			FinanceEffort financeEffort = (FinanceEffort) effort;
			// Amounts are read in the current user's locale, so under a German locale "12,50"
			// becomes 12.5; with grouping off a grouping separator ends the number, and
			// ParseException is thrown only when nothing at the start parses.
			NumberFormat nf = NumberFormat.getInstance(identityManager.getCurrentUser().getLocale());
			nf.setGroupingUsed(false);
			financeEffort.setFinanceEffort(nf.parse(effortStr).doubleValue());
		}
	}

	/**
	 * Creates a new effort-entity from the given web service entity and associates it to a TI. The effort type is
	 * taken from the entity's effortType property.
	 */
	@Override
	@WebMethod
	public Effort createEffortForTaskInstance(WSEntity wsEffortEntity, long taskInstanceID) {
		// Unlike merge(WSEntity), these values are neither URL-decoded nor trimmed, and no
		// currency property is read: currency comes only from a matching cost centre.
		String strEffortType = wsEffortEntity.getPropertyStringValue(strPARAMETER_EFFORTTYPE);
		String strEffort = wsEffortEntity.getPropertyStringValue(strPARAMETER_EFFORT);
		String strCostCenterName = wsEffortEntity.getPropertyStringValue(strPARAMETER_CCNAME);
		String strDescriptionGot = wsEffortEntity.getPropertyStringValue(strPARAMETER_DESCRIPTION);

		return createEffortForTaskInstance(EntityHelper.getClassForSimpleClassName(strEffortType, entityManager), taskInstanceID, strEffort,
				strCostCenterName, strDescriptionGot);
	}

	private Effort createEffortForTaskInstance(Class<? extends BasicEntity> effortClass, long taskInstanceID, String strEffort,
			String strCCName, String description) {
		TaskInstance taskInstance = entityManager.find(TaskInstance.class, taskInstanceID);
		Folder folder = taskInstance.getParentFolder();
		if (folder == null) {
			folder = EntityHelper.createFolderForBasicEntity(taskInstance, entityManager, logger);
		}
		// Efforts created here are named after the task, e.g. "effort_ti_42" for task 42, whereas
		// createEffort names them after the effort type.
		Effort effortEntity = (Effort) EntityHelper.createBasicEntity(effortClass, "effort_ti_" + taskInstanceID, identityManager, logger);
		effortEntity.setEffort(strEffort);
		effortEntity.setDescription(description);
		try {
			// The web-service variant declares no checked exceptions, so a parse failure is
			// rethrown unchecked.
			price(effortEntity, strEffort, getCostcenterByName(strCCName));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		// Folder, cost-centre name and target are set after persist, and merge is called so those
		// changes are saved with the new effort.
		entityManager.persist(effortEntity);
		effortEntity.setParentFolder(folder);
		effortEntity.setCostcenter(strCCName);
		effortEntity.setEffortTarget(taskInstance);
		entityManager.merge(effortEntity);
		return effortEntity;
	}

	// Updates an existing effort and re-prices it with the same rules as price, including the
	// cost-centre currency overriding currencyStr; inputs are used as given.
	@Override
	@WebMethod(exclude = true)
	public Effort merge(long effortId, String costcenterStr, String currencyStr, String descriptionStr, String effortStr)
			throws ParseException {

		CostCenter costcenter = getCostcenterByName(costcenterStr);

		// The found effort is managed, so the setters below reach the database when the
		// transaction commits without any persist call.
		Effort effort = entityManager.find(Effort.class, effortId);
		effort.setDescription(descriptionStr);
		effort.setCostcenter(costcenterStr);
		effort.setCurrency(currencyStr);
		effort.setEffort(effortStr);
		if (costcenter != null) {
			effort.setHourly(costcenter.getHourly());
			effort.setCurrency(costcenter.getCurrency());
		} else {
			effort.setHourly(null);
		}

		if (effort instanceof TimeEffort) {
			TimeEffort timeEffort = (TimeEffort) effort;
			// Type fields are recomputed from effortStr: 90 minutes at 45.0 per hour gives a total
			// of 67.5.
			timeEffort.setTimeEffort(Long.parseLong(effortStr));
			if (costcenter != null) {
				Double total = Double.parseDouble(effortStr) / 60 * costcenter.getHourly();
				timeEffort.setTotal(new BigDecimal(total).setScale(2, RoundingMode.HALF_UP).doubleValue());
			} else {
				timeEffort.setTotal(null);
			}
		} else if (effort instanceof FinanceEffort) {
			FinanceEffort financeEffort = (FinanceEffort) effort;
			NumberFormat nf = NumberFormat.getInstance(identityManager.getCurrentUser().getLocale());
			nf.setGroupingUsed(false);
			financeEffort.setFinanceEffort(nf.parse(effortStr).doubleValue());
		}

		identityManager.touch(effort);
		return effort;
	}

	@Override
	@WebMethod
	public Effort merge(WSEntity wsEffortEntity) throws ParseException, UnsupportedEncodingException {
		String effortStr = wsEffortEntity.getPropertyStringValue(strPARAMETER_EFFORT);
		String costcenterStr = wsEffortEntity.getPropertyStringValue(strPARAMETER_CCNAME);
		String currencyStr = wsEffortEntity.getPropertyStringValue(strPARAMETER_CURRENCY);
		String descriptionStr = wsEffortEntity.getPropertyStringValue(strPARAMETER_DESCRIPTION);
		// Each value is URL-decoded as UTF-8 and then trimmed, so "%2012%2C5" becomes "12,5" and
		// "+" turns into a space; all four properties must be present because the decoder receives
		// each raw value.
		effortStr = StringUtils.trim(URLDecoder.decode(effortStr, "UTF-8"));
		costcenterStr = StringUtils.trim(URLDecoder.decode(costcenterStr, "UTF-8"));
		currencyStr = StringUtils.trim(URLDecoder.decode(currencyStr, "UTF-8"));
		descriptionStr = StringUtils.trim(URLDecoder.decode(descriptionStr, "UTF-8"));
		return merge(wsEffortEntity.getId(), costcenterStr, currencyStr, descriptionStr, effortStr);
	}

	@Override
	@WebMethod
	@Interceptors(LazyInitializationInterceptor.class)
	public List<Effort> getEffortsByTaskInstance(Long taskInstanceID) {
		List<Effort> res = new ArrayList<>();
		TaskInstance taskInstance = entityManager.find(TaskInstance.class, taskInstanceID);
		// Efforts belong to a task through its parent folder, not their effort target; a task
		// without a folder matches nothing, since comparing with a null parameter is never true in
		// JPQL.
		String strQuery = "SELECT e FROM " + Effort.class.getName() + " e WHERE e.parentFolder = :folder";
		Map<String, Object> queryParameter = new HashMap<>();
		queryParameter.put("folder", taskInstance.getParentFolder());
		Query query = QueryHelper.createQuery(strQuery, queryParameter, this);
		res = query.getResultList();
		QueryHelper.disableFilters(entityManager);
		return res;
	}

	@Override
	@WebMethod
	@Interceptors({LazyInitializationInterceptor.class, CommonContextualRoleInterceptor.class})
	@ContextualRolesAllowed(@ContextualRole(name = "owner", target = ProcessDefinition.class))
	public List<Effort> getEffortsByProcessInstance(@ContextParameter(Class = ProcessInstance.class) long processInstanceID) {
		// Selects non-archived efforts of the current client whose folder is the parent folder of
		// any task instance in the given process.
		String strQuery = "SELECT e FROM " + Effort.class.getName() + " e WHERE e.archive = false and e.client = :QueryHelperClient AND "
				+ "e.parentFolder.id IN (SELECT ti.parentFolder.id FROM " + TaskInstance.class.getName()
				+ " ti WHERE ti.processInstance.id = :processInstanceID)";
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("processInstanceID", processInstanceID);
		queryParams.put("QueryHelperClient", identityManager.getCurrentClient());
		Query query = QueryHelper.createQuery(strQuery, queryParams, this);
		List<Effort> result = query.getResultList();
		List<Effort> returnL = new ArrayList<>();
		for (Object obj : result) {
			Effort effort = (Effort) obj;
			// Targets are initialized before returning so callers can read them after the
			// transaction has ended.
			if (!Hibernate.isInitialized(effort.getEffortTarget())) {
				Hibernate.initialize(effort.getEffortTarget());
			}
			returnL.add(effort);
		}
		return returnL;
	}

	@Override
	@WebMethod
	@RolesAllowed("member")
	public CostCenter getCostcenterByName(String name) {
		String queryStr = "select c from " + CostCenter.class.getName() + " c where c.identifier = :name";
		Map<String, Object> params = new HashMap<>();
		params.put("name", name);
		// Returns null for an unknown identifier and for a null name; several cost centres sharing
		// an identifier make getSingleResult throw NonUniqueResultException, which is not caught.
		Query query = QueryHelper.createQuery(queryStr, params, this, true, false, true, false, true, true, false, true);
		try {
			return (CostCenter) query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	@Override
	@WebMethod
	@RolesAllowed("member")
	public List<CostCenter> getCostcenters() {
		String queryStr = "select c from " + CostCenter.class.getName() + " c";
		Query query = QueryHelper.createQuery(queryStr, null, this, true, false, true, false, true, true, false, true);
		return query.getResultList();
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public CostCenter createCostcenter(String identifier, String description, Double hourly, String currency) {
		// The identifier also serves as entity name; uniqueness is not checked here, while
		// getCostcenterByName expects at most one match.
		CostCenter costcenter = EntityHelper.createBasicEntity(CostCenter.class, identifier, identityManager, logger);
		costcenter.setIdentifier(identifier);
		costcenter.setDescription(description);
		costcenter.setHourly(hourly);
		costcenter.setCurrency(currency);
		entityManager.persist(costcenter);
		return costcenter;
	}

	@Override
	@WebMethod(exclude = true)
	@RolesAllowed("processmanager")
	public HashMap<String, HashMap<String, Double>> getReportByProcessInstance(long piId) {
		HashMap<String, HashMap<String, Double>> result = new HashMap<>();
		// Calling getEffortsByProcessInstance on this instance bypasses the container, so its
		// interceptors and contextual-role check don't run; only this method's processmanager role
		// applies. Efforts without a currency are grouped under a null key.
		for (Effort effort : getEffortsByProcessInstance(piId)) {
			HashMap<String, Double> currency = result.get(effort.getCurrency());
			if (currency == null) {
				currency = new HashMap<>();
				result.put(effort.getCurrency(), currency);
			}
			Double timeEffortD = currency.get("timeEffort");
			if (timeEffortD == null) {
				timeEffortD = 0.0;
			}
			Double financeEffortD = currency.get("financeEffort");
			if (financeEffortD == null) {
				financeEffortD = 0.0;
			}
			Double wageEffortD = currency.get("wageEffort");
			if (wageEffortD == null) {
				wageEffortD = 0.0;
			}
			Double totalD = currency.get("total");
			if (totalD == null) {
				totalD = 0.0;
			}
			// timeEffort sums minutes, wageEffort sums time totals, financeEffort sums amounts,
			// and total is wageEffort plus financeEffort: 90 minutes priced at 67.5 plus a 20.0
			// expense give 90, 67.5, 20.0 and 87.5. Unpriced time efforts add only minutes.
			if (effort instanceof TimeEffort) {
				TimeEffort timeEffort = (TimeEffort) effort;
				if (timeEffort.getTimeEffort() != null) {
					timeEffortD += timeEffort.getTimeEffort();
				}
				if (timeEffort.getTotal() != null) {
					wageEffortD += timeEffort.getTotal();
					totalD += timeEffort.getTotal();
				}
			} else if (effort instanceof FinanceEffort) {
				FinanceEffort financeEffort = (FinanceEffort) effort;
				if (financeEffort.getFinanceEffort() != null) {
					financeEffortD += financeEffort.getFinanceEffort();
					totalD += financeEffort.getFinanceEffort();
				}
			}
			currency.put("timeEffort", timeEffortD);
			currency.put("financeEffort", financeEffortD);
			currency.put("wageEffort", wageEffortD);
			currency.put("total", totalD);
		}
		return result;
	}

	@Override
	@WebMethod
	@Interceptors(CommonContextualRoleInterceptor.class)
	@ContextualRolesAllowed(@ContextualRole(name = "owner", target = ProcessDefinition.class))
	public List<WSEntity> getReportByProcessInstanceWSEntity(@ContextParameter(Class = ProcessInstance.class) long piId) {
		List<WSEntity> result = new ArrayList<>();
		// Called directly, so its processmanager role isn't checked on this path; only the checks
		// declared on this method apply.
		HashMap<String, HashMap<String, Double>> resultMap = getReportByProcessInstance(piId);
		for (String currency : resultMap.keySet()) {
			// One entity per currency, carrying the currency and its four sums; order follows
			// HashMap iteration and is not fixed.
			WSEntity entity = new WSEntity();
			entity.setPropertyStringValue("currency", currency);
			HashMap<String, Double> values = resultMap.get(currency);
			for (String key : values.keySet()) {
				entity.addPropertie(key, values.get(key));
			}
			result.add(entity);
		}
		return result;
	}

	@Override
	@WebMethod(exclude = true)
	public void checkMandatoryEfforts(TaskInstance taskInstance, String[] types) {
		// A null task instance only logs a warning and never blocks; the message points to using
		// this on a task-end event.
		if (taskInstance != null) {
			boolean effortsOk = false;
			List<Effort> efforts = getEffortsByTaskInstance(taskInstance.getId());
			// No efforts at all always fails, even with an empty types array; with efforts
			// present, an empty array passes.
			if (efforts.size() > 0) {
				if (types.length > 0) {
					logger.info("found efforts: " + efforts.size());

					// check if each effortType exists
					for (String effortType : types) {
						// check if the effortType exists
						for (Effort effort : efforts) {

							if (effortType.equalsIgnoreCase(effort.getClass().getSimpleName())) {
								effortsOk = true;
								break;
							}
							// Resetting after each non-match keeps a match found for the previous
							// type from carrying over.
							effortsOk = false;
						}
						if (!effortsOk) {
							break;
						}
					}
				} else {
					effortsOk = true;
				}
			}
			if (!effortsOk) {
				GenericException exception = new GenericException("noEffortSet");
				exception.addParameter("effortTypes", StringUtils.join(types, ";"));
				exception.addParameter("message", "msgNotEnoughEffortsSet");
				exception.addParameter("taskInstanceName", taskInstance.getName());
				exception.addParameter("taskInstanceId", taskInstance.getId().toString());
				throw exception;
			}
		} else {
			logger.warn("No taskInstance found! - should be a 'task-end' Event not 'node-leave'");
		}
	}

	@Override
	@WebMethod
	public Range getValidationConf(String propName) {
		// A new Range is read from configuration on every call, so configuration changes are seen
		// without caching.
		return new Range(propName);
	}
}
