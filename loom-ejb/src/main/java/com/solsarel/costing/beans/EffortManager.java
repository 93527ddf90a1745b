/*
 * Declares the local EJB contract for recording, correcting and reporting effort entries against
 * task instances, each priced from a named cost centre. Efforts are created per task instance,
 * read back per task or per process instance, and summed by currency into reports.
 * checkMandatoryEfforts lets a caller insist that given effort types exist on a task, and
 * getValidationConf exposes configured numeric ranges.
 */
package com.solsarel.costing.beans;

import com.solsarel.costing.Range;
import com.solsarel.costing.entities.CostCenter;
import com.solsarel.costing.entities.Effort;
import com.solsarel.util.webservice.WSEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import javax.ejb.Local;

import org.jbpm.taskmgmt.exe.TaskInstance;

@Local
public interface EffortManager {

	/**
	 * Keys of the WSEntity properties that carry effort fields between web-service callers and the
	 * implementation; the effort value is minutes for a time effort and an amount for a finance
	 * effort.
	 */
	public static final String strPARAMETER_EFFORTTYPE = "effortType";
	public static final String strPARAMETER_EFFORTID = "id";
	public static final String strPARAMETER_EFFORT = "effort";
	public static final String strPARAMETER_CCNAME = "costcenter";
	public static final String strPARAMETER_CURRENCY = "currency";
	public static final String strPARAMETER_DESCRIPTION = "description";

	public Effort createEffort(long tiId, String effortType, String costcenterStr, String currencyStr, String description, String effortStr) throws ParseException;

	/**
	 * Creates a new effort-entity from the given web service entity and associates it to a TI. The effort type is
	 * taken from the entity's effortType property.
	 */
	public Effort createEffortForTaskInstance(WSEntity wsEffortEntity, long taskInstanceID);

	public List<Effort> getEffortsByTaskInstance(Long taskInstanceID);

	public Effort merge(WSEntity wsEffortEntity) throws ParseException, UnsupportedEncodingException;

	public Effort merge(long effortId, String costcenterStr, String currencyStr, String descriptionStr, String effortStr) throws ParseException;

	public List<Effort> getEffortsByProcessInstance(long instanceID);

	public CostCenter getCostcenterByName(String name);

	public List<CostCenter> getCostcenters();

	public CostCenter createCostcenter(String identifier, String description, Double hourly, String currency);

	public HashMap<String, HashMap<String, Double>> getReportByProcessInstance(long piId);
	
	public List<WSEntity> getReportByProcessInstanceWSEntity(long piId);

	public void checkMandatoryEfforts(TaskInstance taskInstance, String[] types);
	
	public Range getValidationConf(String propName);
}
