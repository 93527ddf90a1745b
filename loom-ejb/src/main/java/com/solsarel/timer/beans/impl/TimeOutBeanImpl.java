/*
 * Schedules container timers whose info carries a TimerInfo id, and on expiry calls the configured
 * session-bean method as the timer's execution user. Transactions are bean-managed, using two
 * UserTransactions: utxJBoss wraps timer-service calls, and utxLoom wraps work on the portal
 * persistence unit. perform takes a Synchronizer lock on the TimerInfo, logs in, invokes the
 * method, and then always calls finalizeTimerPerformance. That method records the outcome, counts
 * runs, and cancels the timer (and may delete the row) once it should stop. removeTimer cancels
 * the matching container timer and clears the started flag.
 */
package com.solsarel.timer.beans.impl;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.impl.JBossLoginContextFactory;
import com.solsarel.identity.entities.User;
import com.solsarel.timer.TimerHelper;
import com.solsarel.timer.beans.TimeOutBean;
import com.solsarel.timer.cluster.Synchronizer;
import com.solsarel.timer.entities.TimerInfo;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.security.PrivilegedAction;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.Context;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@TransactionManagement(value=TransactionManagementType.BEAN)
@SecurityDomain("loom")
public class TimeOutBeanImpl implements TimeOutBean {
	
	private Log logger = LogFactory.getLog(getClass());

	@Resource
	TimerService timerService;
	
	/**
	 * Wraps the invoked method call, finalization and started-flag updates on the portal
	 * persistence unit.
	 */
	@Resource(name="dooris-portal")
	private UserTransaction utxLoom;
	
	/**
	 * Wraps only the timer-service create and cancel calls.
	 */
	@Resource(name="DefaultDS")
	private UserTransaction utxJBoss;
	
	@PersistenceContext(unitName="dooris-portal")
	private EntityManager entityManager;
	
	/**
	 * perform runs a job only when lock returns true, and it unlocks after finalization.
	 */
	@EJB
	private Synchronizer synchronizer;

	/**
	 * With a non-zero interval, a repeating timer is created; if timeToStart is set, the start
	 * becomes (timerStart or now) plus timeToStart ms and is stored back. For example, with no
	 * start, a time of 10:00 and a delay of 60000, the first run is at 10:01. With no interval, a
	 * positive delay or else a start date gives a single-action timer. Null input throws; other
	 * failures are logged and return null.
	 */
	@Override
	public Timer createTimer(TimerInfo timerInfo) {
		Timer timer = null;
		if(timerInfo != null) {
			try {
				utxJBoss.begin();
				if(timerInfo.getIntervall() != null && timerInfo.getIntervall() != 0) {
					if(timerInfo.getTimeToStart() != null) {
						Calendar start = timerInfo.getTimerStart() != null ? 
								timerInfo.getTimerStart() : Calendar.getInstance();
						
						start.add(Calendar.MILLISECOND, timerInfo.getTimeToStart().intValue());
						timerInfo.setTimerStart(start);
					}
					// An interval with neither a delay nor a start date creates no timer.
					if(timerInfo.getTimerStart() != null) {
						timer = timerService.createTimer(timerInfo.getTimerStart().getTime(), 
								timerInfo.getIntervall().intValue(), timerInfo.getId());
					}
				}
				else if(timerInfo.getTimeToStart() != null && timerInfo.getTimeToStart() > 0) {
					
					// Zero or negative delays are skipped here, so the start date is used instead.
					timer = timerService.createTimer(timerInfo.getTimeToStart(), timerInfo.getId());
				}
				else if(timerInfo.getTimerStart() != null) {
					
					timer = timerService.createTimer(timerInfo.getTimerStart().getTime(), timerInfo.getId());
				}
				utxJBoss.commit();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);

			}
		}
		else {
			throw new LoomException("Got no timerInfo");
		}
		
		return timer;
	}
	
	
	/**
	 * Unlike the TimerInfo overload, this one prefers timeToStart over startDate for interval
	 * timers too, and accepts a delay of zero. If every timing value is null, the transaction
	 * still commits and null is returned.
	 */
	@Override
	public Timer createTimer(Long timeToStart, Date startDate, Long intervall, Long timerInfoId) {
		Timer timer = null;
		try {
			
			utxJBoss.begin();
			
			if(intervall != null && intervall != 0) {
				if(timeToStart != null) {
	
					timer = timerService.createTimer(timeToStart, intervall, timerInfoId);
				}
				else if(startDate != null) {

					timer = timerService.createTimer(startDate, intervall, timerInfoId);
				}
			}
			else if(timeToStart != null) {
	
				timer = timerService.createTimer(timeToStart, timerInfoId);
			}
			else if(startDate != null) {
	
				timer = timerService.createTimer(startDate, timerInfoId);
			}
			utxJBoss.commit();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

		}
		
		return timer;
	}
	
	/**
	 * Falls back to the creation user when no execution user is set.
	 */
	private User getExecutionUser(TimerInfo timerInfo)
	{
		if(timerInfo.getExecutionUser() != null)
		{
			return timerInfo.getExecutionUser();
		}
		return timerInfo.getCreationUser();
	}
	
	/**
	 * Container expiry callback. If the timer's info resolves to no TimerInfo, the timer is
	 * cancelled. If the lock is refused, nothing runs and nothing is finalized. Any failure is
	 * kept in targetException so that finalization can write it into the TimerInfo message.
	 */
	@Timeout
	@Override
	public void perform(Timer timer) {
		logger.info("timercall");
		
		TimerInfo ti = getTimerInfo(timer);
		
		if(ti != null) {
			Throwable targetException = null;
			
			if(this.synchronizer.lock(ti)) {
				try
				{
					if(ti.getInterface() != null) {
						// A one-element array, because the anonymous PrivilegedAction can only
						// capture effectively final locals but must report whether its commit ran.
						final boolean[] commited = {false};
						
						utxLoom.begin();
						
						User execUser = getExecutionUser(ti);
						
						// The login name has the form clientName/userName. The same credentials
						// build the JNDI context used to look up the target bean.
						String executionAuth = execUser.getClient().getName() + "/" + execUser.getName();
						logger.debug("Timer execution user is: " + executionAuth);
						
						final Context jndiContextGot = JNDIHelper.getJNDIContext(executionAuth, execUser.getPassword());
						
						LoginContext loginContext = JBossLoginContextFactory.createLoginContext(executionAuth, 
								execUser.getPassword());
						
						// The login must succeed before doAs, and logout runs in finally even when
						// the call throws.
						loginContext.login();
						
						try
						{
							Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Object>() {
								
								@Override
								public Object run() {
									Object res = null;
									try
									{
										// The current millisecond value acts as a correlation id
										// that ties the start and end log lines together.
										String now = String.valueOf(Calendar.getInstance().getTimeInMillis());
										logger.info("timer run: " + ti.getInterfaceName() + "." + ti.getMethodName() 
												+ "(" + Objects.toString(ti.getStringParameters(), "") + ")" 
												+ " uuid: " + now);
										
										// Without typed parameters, the string parameters have
										// client variables replaced and are then split by
										// TimerHelper; a null string gives an empty argument list.
										if(ti.getParameters() == null) {
											String parametersToParse = null;
											if(ti.getStringParameters() != null)
											{
												 parametersToParse = VariablesHelper.replaceVariablesFromProperties(ti.getStringParameters(), execUser.getClient());
											}
											res = JNDIHelper.performeSessionBeanMethod(
													ti.getInterfaceName(), ti.getMethodName(),
													TimerHelper.getMethodParameterList(parametersToParse), jndiContextGot);
										}
										else {
											
											res = JNDIHelper.performeSessionBeanMethod(ti.getInterface(), 
													JNDIHelper.getBean(ti.getInterfaceName(), jndiContextGot), 
													ti.getMethodName(), ti.getParameters());
										}
										
										logger.info("timer " + ti.getName() + " run ended. uuid: " + now);
										
										utxLoom.commit();
										
										commited[0] = true;
									}
									catch(Exception e)
									{
										// Checked exceptions are wrapped so they can leave run()
										// and reach the outer catch as the target exception.
										throw new RuntimeException(e);
									}
									return res;
								}
							});
						}
						finally
						{
							loginContext.logout();
						}
						
						if(!commited[0]) {
							utxLoom.commit();
						}
					}
					else {
						throw new LoomException("Timer was started without legal interface; given interface name: "
								+ ti.getInterfaceName());
					}
				} catch (Exception e) {
					targetException = e;
					logger.error(e.getMessage(), e);
				}
				finally {
					try {
						// A transaction left active or marked rollback-only after a failure is
						// rolled back here. Without this, the begin call in
						// finalizeTimerPerformance would fail on a thread that still holds a
						// transaction.
						if(utxLoom.getStatus() == Status.STATUS_MARKED_ROLLBACK || 
								utxLoom.getStatus() == Status.STATUS_ACTIVE) {
							
							utxLoom.rollback();
						}
					} catch (Exception e1) {
						logger.error(e1.getMessage(), e1);
					} finally {
						// Finalization runs even if the rollback throws, and the unlock comes only
						// after it.
						finalizeTimerPerformance(ti, targetException);
						
						this.synchronizer.unlock(ti);
					}
				}
			}
		}
		else {
			logger.warn("[WARNING] No TimerInfo found timer gets stopped for security reasons");
			
			removeTimer(timer);
		}
	}
	
	
	/**
	 * Reloads the TimerInfo in a new transaction, stamps the last execution, and sets the message
	 * to "Error: <exception class> cause: <message>" or null on success. With maxRecursions set,
	 * the count (null treated as 0) goes up by one; the timer stops once the count reaches a
	 * non-negative maximum, so a maximum of 3 stops it after the third run, and a negative maximum
	 * never stops it. Without maxRecursions, it stops after one run.
	 */
	private final void finalizeTimerPerformance(TimerInfo timerInfoGot, Throwable targetException) {
		
		if(timerInfoGot == null) {
			return;
		}
		
		try {
			
			utxLoom.begin();
			
			timerInfoGot = entityManager.find(TimerInfo.class, timerInfoGot.getId());
			
			timerInfoGot.setLastExecution(Calendar.getInstance());
			
			timerInfoGot.setMessage(targetException == null ? 
					null : "Error: " + targetException.getClass().getSimpleName() + " cause: " + targetException.getMessage());
			
			if(timerInfoGot.getMaxRecursions() != null) {
				
				if(timerInfoGot.getActualRecursionCount() == null)
				{
					timerInfoGot.setActualRecursionCount(0);
				}
				timerInfoGot.setActualRecursionCount(timerInfoGot.getActualRecursionCount() + 1);
				
				if(timerInfoGot.getMaxRecursions() <= timerInfoGot.getActualRecursionCount() && 
						timerInfoGot.getMaxRecursions() >= 0) {
					timerInfoGot.setStarted(false);
				}
			}
			else {
				timerInfoGot.setStarted(false);
			}
			// Merge when not managed (detached)
			if(!entityManager.contains(timerInfoGot) && timerInfoGot.getId() != null) {
				entityManager.merge(timerInfoGot);
			}
			
			utxLoom.commit();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// Uses the reloaded entity's started flag. A stopped timer is cancelled, and an
		// archive-flagged TimerInfo row is then deleted in its own transaction.
		if(!timerInfoGot.isStarted()) {
			removeTimer(timerInfoGot);
			if(timerInfoGot.isArchive()) {
				try {
					utxLoom.begin();
					removeTimerInfo(timerInfoGot);
					utxLoom.commit();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Cancels the first container timer whose info is either a Long equal to the id or a TimerInfo
	 * with the same non-null id. It then clears the started flag and merges it, even when no timer
	 * matched.
	 */
	@Override
	public void removeTimer(TimerInfo timerInfo) {

		try {
			
			for(Timer timer : timerService.getTimers()) {
				
				if(Long.class.isAssignableFrom(timer.getInfo().getClass()) && 
						timer.getInfo().equals(timerInfo.getId())) {
					
					removeTimer(timer);
					
					break;
				}
				else if(TimerInfo.class.isAssignableFrom(timer.getInfo().getClass())) {
					
					TimerInfo timerInfoReceived = (TimerInfo) timer.getInfo();
					
					
					if (timerInfoReceived.getId() != null && timerInfoReceived.getId().equals(timerInfo.getId())) {
						removeTimer(timer);
						
						break;
					}
				}
			}
			utxLoom.begin();
			
			timerInfo.setStarted(false);
			entityManager.merge(timerInfo);
			
			utxLoom.commit();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Cancels in its own utxJBoss transaction; failures are logged and not rethrown.
	 */
	private void removeTimer(Timer timerGot) {

		try {
			utxJBoss.begin();
			timerGot.cancel();
			utxJBoss.commit();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}
	
	/**
	 * Returns the first timer whose info equals the id, or null; startTimer takes null to mean the
	 * TimerInfo is not scheduled.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Timer getTimer(Long timerInfoId) {
		
		Collection<Timer> timers = timerService.getTimers();
		
		for(Timer timer : timers) {
			if(timer.getInfo().getClass().isAssignableFrom(Long.class)  && 
					timer.getInfo().equals(timerInfoId)) {
				
				return timer;
			}
		}
		
		return null;
	}
	
	/**
	 * A timer's info is either a TimerInfo used as-is or a Long id loaded from the database; any
	 * other type fails the cast. A missing row yields null.
	 */
	public final TimerInfo getTimerInfo(Timer timerGot) {
		TimerInfo timerInfo = null;
		if (TimerInfo.class.isAssignableFrom(timerGot.getInfo().getClass())) {
			timerInfo = (TimerInfo)timerGot.getInfo();
		}
		else {
			Long infoId = (Long)timerGot.getInfo();
			timerInfo = entityManager.find(TimerInfo.class, infoId);
		}
		
		return timerInfo;
	}
	
	/**
	 * A bulk JPQL delete by id. It needs an active transaction, which finalizeTimerPerformance
	 * opens around it.
	 */
	public final void removeTimerInfo(TimerInfo timerInfoGot) {
		entityManager.createQuery("DELETE FROM " + TimerInfo.class.getName() + " WHERE id = " + 
				timerInfoGot.getId()).executeUpdate();
	}
}
