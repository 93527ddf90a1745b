package com.solsarel.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.hibernate.HibernateException;
import org.hibernate.exception.ConstraintViolationException;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.YearID;

/**
 * <p>This class is used to generate key for the dooris applications.</p>
 * 
 */
public class KeyHelper {

	/**
	 * <p>This map has a instance of KeyHelper per client and processdefinition</p>
	 */
	private static Map<String, KeyHelper> instanceMap = null;

	/**
	 * <p>current executioncontext</p>
	 */
	private ExecutionContext executionContext;
	
	/**
	 * <p>current Key</p>
	 */
	private String strMaxKey = null;


	/**
	 * 
	 * <p>Constructor for the KeyHelper</p>
	 *
	 * @param executionContextGot
	 * @param entitiyManagerGot 
	 */
	private KeyHelper(ExecutionContext executionContextGot, EntityManager entitiyManagerGot) {
		// The entity manager argument is unused; the key is loaded through refresh() from the
		// current session bean.
		refresh(executionContextGot);
	}


	/**
	 * <p>This methods return a instance for this processDefinition.</p>
	 *
	 * @param executionContextGot 
	 * @param entityManagerGot 
	 * @return
	 */
	public static KeyHelper getInstance(ExecutionContext executionContextGot, EntityManager entityManagerGot) {
		if (instanceMap == null) {
			instanceMap = new HashMap<String, KeyHelper>();
		}
		// One shared instance per client id and process definition name. The map is not
		// synchronized, so concurrent first calls can create duplicate instances.
		String uniqueKeyName = executionContextGot.getJbpmContext().getCurrentClient().getId() + "_" + executionContextGot.getProcessDefinition().getName();
		if (instanceMap.get(uniqueKeyName) == null) {
			instanceMap.put(uniqueKeyName, new KeyHelper(executionContextGot, entityManagerGot));
		}
		// Every call reloads strMaxKey from the database, so the counter continues from the stored
		// key rather than from the cached one.
		return instanceMap.get(uniqueKeyName).refresh(executionContextGot);
	}


	/**
	 * <p>returns a new key in the format like DDMMYYYY_000</p>
	 * <p>Every day a new counter is started.</p>
	 * 
	 * @param dateFieldGot day of the month
	 * @param strFormatGot Format ddMMyyyy, otherwise yyyyMMdd is used
	 * @return
	 * @throws Exception
	 */
	public synchronized String getDaylieNewKey(int dateFieldGot, String strFormatGot) throws Exception {
		String strDayActual = Integer.toString(dateFieldGot);
		if (strDayActual.length() == 1) {
			strDayActual = "0" + strDayActual;
		}
		String strMonthActual = Integer.toString(Calendar.getInstance().get(Calendar.MONTH) + 1);
		if (strMonthActual.length() == 1) {
			strMonthActual = "0" + strMonthActual;
		}
		String strYearActual = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
		if (strFormatGot.equals("ddMMyyyy")) {
			// In ddMMyyyy keys the day sits at positions 0–1; in yyyyMMdd keys it sits at
			// positions 6–8. Only the day is compared, so a stored key from the same day of
			// another month is continued rather than restarted.
			if (strMaxKey == null || !strDayActual.equals(strMaxKey.substring(0, 2))) {
				strMaxKey = strDayActual + strMonthActual + strYearActual + "_000";
			}
		} else {
			if (strMaxKey == null || !strDayActual.equals(strMaxKey.substring(6, 8))) {
				strMaxKey = strYearActual + strMonthActual + strDayActual + "_000";
			}
		}

		// Position 9 is the first character after the underscore. For example, "05032024_007"
		// gives 7, so the next key is "05032024_008". Past 999 the suffix simply grows to four
		// digits.
		String strIdOld = strMaxKey.substring(9);
		Integer intIdOld = Integer.parseInt(strIdOld);
		String strIdNew = intIdOld.intValue() + 1 + "";
		while (strIdNew.length() < 3) {
			strIdNew = 0 + strIdNew;
		}
		if (strFormatGot.equals("ddMMyyyy")) {
			strMaxKey = strDayActual + strMonthActual + strYearActual + "_" + strIdNew;
		} else {
			strMaxKey = strYearActual + strMonthActual + strDayActual + "_" + strIdNew;
		}

		// setID() returns false when the insert fails for a reason other than a primary-key clash;
		// the call then retries with the next counter value, and this recursion has no limit.
		if (!setID(strMaxKey, 0L)) {
			return getDaylieNewKey(dateFieldGot, strFormatGot);
		}
		return strMaxKey;

	}


	/**
	 * <p>returns a new key in the format like YYYY0000</p>
	 * <p>if resetGot = true then every year a new counter will be started.</p>
	 * 
	 * @param resetGot 
	 * @param length 
	 * @return
	 * @throws Exception
	 */
	public synchronized String getNewKey(boolean resetGot, int length) throws Exception {
		String strYearActual = Calendar.getInstance().get(Calendar.YEAR) + "";
		//if no parameter "reset" is given, then the year will be ignored
		if (!resetGot && strMaxKey == null || resetGot && (strMaxKey == null || !strYearActual.equals(strMaxKey.substring(0, 4)))) {
			strMaxKey = strYearActual + "0000";
		}
		// Assumes the stored key has a four-character prefix followed by digits only; any other
		// format makes parseInt throw NumberFormatException.
		String strIdOld = strMaxKey.substring(4);
		Integer intIdOld = Integer.parseInt(strIdOld);
		String strIdNew = intIdOld.intValue() + 1 + "";
		while (strIdNew.length() < length) {
			strIdNew = 0 + strIdNew;
		}
		strMaxKey = strYearActual + strIdNew;

		if (!setID(strMaxKey, 0L)) {
			return getNewKey(resetGot, length);
		}

		return strMaxKey;

	}

	public synchronized String getNewYearMonthKey(boolean resetGot, int length) throws Exception{
		String strYearMonthActual = new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());
		if (!resetGot && strMaxKey == null || resetGot && (strMaxKey == null || "".equalsIgnoreCase(strMaxKey) || !strYearMonthActual.equals(strMaxKey.substring(0, 6)))) {
			strMaxKey = strYearMonthActual + "000000";
		}
		// Uses a yyyyMM prefix with six characters. For example, from "202403000012" with length 6
		// the next key is "202403000013".
		String strIdOld = strMaxKey.substring(6);
		Integer intIdOld = Integer.parseInt(strIdOld);
		String strIdNew = intIdOld.intValue() + 1 + "";
		while (strIdNew.length() < length) {
			strIdNew = 0 + strIdNew;
		}
		strMaxKey = strYearMonthActual + strIdNew;
		
		if (!setID(strMaxKey, 0L)) {
			return getNewYearMonthKey(resetGot, length);
		}

		return strMaxKey;
	}

	/**
	 * <p>returns the actual key, if available.</p>
	 * <p>This function does not set the new key.</p>
	 * 
	 * @return
	 */
	public synchronized String getID() {
		EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
		// Takes the most recent YearID row for this client and process definition, where the
		// highest id counts as the most recent.
		Query q = entityManager.createQuery("select i.yearID from " + YearID.class.getName() + " i where i.client = :client and i.processDefinitionName = :pdName order by i.id desc");
		q.setParameter("client", executionContext.getProcessInstance().getClient());
		q.setParameter("pdName", executionContext.getProcessDefinition().getName());
		q.setMaxResults(1);
		try {
			return (String) q.getSingleResult();
		} catch (NoResultException e) {
			// fall back to the highest key of the process instances
			q = entityManager.createQuery("select o.key from " 
					+ ProcessInstance.class.getName()
					+ " o where o.processDefinition.name = :pdName and o.client = :client and " +
							"o.key != o.name order by o.key desc");
			q.setParameter("pdName", executionContext.getProcessDefinition().getName());
			q.setParameter("client", executionContext.getProcessInstance().getClient());
			q.setMaxResults(1);
			try {
				return (String) q.getSingleResult();
			}catch (NoResultException nre){
				return null;
			}
		}
	}

	/**
	 * <p>sets an new key</p>
	 * 
	 * @param strYearIDGot
	 * @param correctIDGot 
	 * @return
	 */
	private synchronized boolean setID(String strYearIDGot, Long correctIDGot) {
		// The row id is the highest YearID id across all clients plus 1. On a primary-key clash
		// the call repeats with that id increased by one, until an insert succeeds.
		EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
		try {
			try {
				if (correctIDGot.equals(0L)) {
					Query q = entityManager.createQuery("select y from " + YearID.class.getName() + " y order by id desc").setMaxResults(1);
					YearID _yearID = (YearID) q.getSingleResult();
					correctIDGot = _yearID.getId();
				}
			} catch (NoResultException noResultException) {
			} finally {
				correctIDGot = correctIDGot + 1;
			}
			Query q = entityManager.createNativeQuery("INSERT INTO LOOM_YEARID(CLIENT_ID_, PD_NAME, YEARID, ID_) VALUES (?, ?, ?, ?)");
			q.setParameter(1, executionContext.getProcessInstance().getClient().getId());
			q.setParameter(2, executionContext.getProcessDefinition().getName());
			q.setParameter(3, strYearIDGot);
			q.setParameter(4, correctIDGot);
			q.executeUpdate();
			return true;
		} catch (HibernateException e) {
			// Only a violation of the constraint named "PRIMARY" is retried. Every other
			// HibernateException yields false, which makes the caller move to the next key.
			if((e instanceof ConstraintViolationException && "PRIMARY".equals(((ConstraintViolationException)e).getConstraintName())) ||
					(e.getCause() instanceof ConstraintViolationException && "PRIMARY".equals(((ConstraintViolationException)e.getCause()).getConstraintName()))  ){
				return setID(strYearIDGot, correctIDGot);
			}
		}
		return false;
	}

	/**
	 * <p>Set a new Context</p>
	 * 
	 * @param executionContextGot
	 */
	private synchronized KeyHelper refresh(ExecutionContext executionContextGot) {
		executionContext = executionContextGot;
		// Queries the database on every call, which requires the current session bean to provide
		// an EntityManager.
		strMaxKey = getID();
		return this;
	}

}
