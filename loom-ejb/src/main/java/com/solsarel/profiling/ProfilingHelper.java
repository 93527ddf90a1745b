/*
 * Collects invocation and exception log entities in two static lists that all callers share, and
 * later writes them through an EntityManager the caller supplies. The adds and the flush are all
 * synchronized on the class, so an entry added during a flush waits until both lists have been
 * persisted and cleared.
 */
package com.solsarel.profiling;

import com.solsarel.profiling.entities.ExceptionLog;
import com.solsarel.profiling.entities.InvocationLog;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

public class ProfilingHelper {

	public static final int MAX_LOG_ENTRY_SIZE = 5;

	private static final List<InvocationLog> invocationLogs = new ArrayList<InvocationLog>();
	private static final List<ExceptionLog> exceptionLogs = new ArrayList<ExceptionLog>();

	public static final synchronized void addMethodInvocationLog(InvocationLog invocationLogGot) {
		invocationLogs.add(invocationLogGot);
	}

	public static final synchronized void addExceptionLog(ExceptionLog exceptionLogGot) {
		exceptionLogs.add(exceptionLogGot);
	}

	public static final synchronized void persisteLogData(EntityManager entityManagerGot) {
		for (ExceptionLog exceptionLog : exceptionLogs) {
			entityManagerGot.persist(exceptionLog);
		}
		exceptionLogs.clear();
		for (InvocationLog invocationLog : invocationLogs) {
			// An invocation's attached exception is persisted before the invocation itself, so the
			// invocation refers to an entity the EntityManager already manages.
			ExceptionLog exceptionLog = invocationLog.getExceptionLog();
			if (exceptionLog != null) {
				entityManagerGot.persist(exceptionLog);
			}
			entityManagerGot.persist(invocationLog);
		}
		invocationLogs.clear();
	}
}
