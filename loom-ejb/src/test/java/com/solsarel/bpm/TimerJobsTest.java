/*
 * Exercises the timer beans without a container timer service by setting java.lang.reflect.Proxy
 * objects into their TimerService fields by reflection. The first test calls
 * TimeOutBeanImpl.perform directly with a proxy Timer for a persisted TimerInfo and checks the
 * signalled instance. The other two persist a started TimerInfo, run Synchronizer.synchronize and
 * record which TimerInfo ids it passes to createTimer. Every TimerInfo is persisted and committed
 * before the beans run, and results are read back from the entity manager after a further commit.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.timer.beans.impl.TimeOutBeanImpl;
import com.solsarel.timer.cluster.Synchronizer;
import com.solsarel.timer.entities.TimerInfo;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.ejb.Timer;
import javax.ejb.TimerService;

import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * A TimerInfo row runs its bean method as the timer's user when its timer fires.
 */
public class TimerJobsTest extends BpmJobsTestBase {

	@Test
	public void aTimerSignalsTheInstancesWaitingInItsNode() throws Exception {
		String name = "timer-signal";
		deployAndPublish(waitStateProcess(name));
		ProcessInstance pi = start(name);
		TimerInfo timerInfo = EntityHelper.createBasicEntity(TimerInfo.class, unique("timer"), bean(IdentityManagerImpl.class), LogFactory.getLog(getClass()));
		timerInfo.setInterfaceName("ProcessInstanceManager");
		timerInfo.setMethodName("signalProcessInstanceByNodeName");
		// Comma-separated parameters with the process name first and the node name wait second.
		timerInfo.setStringParameters(name + ",wait,100");
		// Marked started, since the assertions after the run expect the flag to be cleared.
		timerInfo.setStarted(true);
		InjectionHelper.entityManager.persist(timerInfo);
		commit();

		// Final copy of the id so the Timer proxy lambda can return it.
		final Long id = timerInfo.getId();
		TimeOutBeanImpl timeOutBean = bean(TimeOutBeanImpl.class);
		giveUserTransaction(timeOutBean, true);
		Field timerService = TimeOutBeanImpl.class.getDeclaredField("timerService");
		timerService.setAccessible(true);
		// Every TimerService call answers an empty list, so the bean sees no existing timers.
		timerService.set(timeOutBean, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TimerService.class },
				(proxy, method, args) -> Collections.emptyList()));
		// The fired Timer answers getInfo with the TimerInfo id and returns null for every other
		// method.
		timeOutBean.perform((Timer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Timer.class },
				(proxy, method, args) -> "getInfo".equals(method.getName()) ? id : null));
		commit();

		bean(IdentityManagerImpl.class);
		timerInfo = InjectionHelper.entityManager.find(TimerInfo.class, id);
		// A null message, a cleared started flag and an instance moved from wait to end are the
		// expected outcome of one successful run.
		assertNull(timerInfo.getMessage());
		assertFalse(timerInfo.isStarted());
		assertEquals("end", InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getRootToken().getNode().getName());
	}

	/** A started TimerInfo with the given interval (ms) that last ran ten and a half minutes ago. */
	private TimerInfo startedTimerInfo(Integer intervallGot) throws Exception {
		// No string parameters are set, since these tests only check whether a timer is created.
		TimerInfo timerInfo = EntityHelper.createBasicEntity(TimerInfo.class, unique("timer"), bean(IdentityManagerImpl.class), LogFactory.getLog(getClass()));
		timerInfo.setInterfaceName("ProcessInstanceManager");
		timerInfo.setMethodName("signalProcessInstanceByNodeName");
		timerInfo.setIntervall(intervallGot);
		Calendar lastExecution = Calendar.getInstance();
		// 630 seconds back is ten and a half minutes; milliseconds are zeroed so the exact
		// comparison with the stored value later does not depend on whether the store keeps them.
		lastExecution.add(Calendar.SECOND, -630);
		lastExecution.set(Calendar.MILLISECOND, 0);
		timerInfo.setLastExecution(lastExecution);
		timerInfo.setStarted(true);
		InjectionHelper.entityManager.persist(timerInfo);
		commit();
		return timerInfo;
	}

	/** Runs the synchronizer with no timers in the timer service; returns the TimerInfo ids it made a timer for. */
	private List<Object> synchronize() throws Exception {
		final List<Object> created = new ArrayList<Object>();
		Synchronizer synchronizer = bean(Synchronizer.class);
		synchronizer.getInitialTimeStamp();
		Field timeOutBeanField = Synchronizer.class.getDeclaredField("timeOutBean");
		timeOutBeanField.setAccessible(true);
		// The TimeOutBeanImpl held by the synchronizer is the one that gets the transaction and
		// the proxy, not a separately looked-up bean.
		TimeOutBeanImpl timeOutBean = (TimeOutBeanImpl) timeOutBeanField.get(synchronizer);
		giveUserTransaction(timeOutBean, true);
		Object timerService = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TimerService.class },
				(proxy, method, args) -> {
					// The last createTimer argument is the timer info, recorded as the TimerInfo
					// id; the call returns null.
					if ("createTimer".equals(method.getName())) {
						created.add(args[args.length - 1]);
						return null;
					}
					return Collections.emptyList();
				});
		// Both beans get the same proxy, so timers created through either are recorded in one
		// list.
		for (Object bean : new Object[] { synchronizer, timeOutBean }) {
			Field field = bean.getClass().getDeclaredField("timerService");
			field.setAccessible(true);
			field.set(bean, timerService);
		}
		synchronizer.synchronize();
		commit();
		return created;
	}

	@Test
	public void theSynchronizerLeavesTheStoredLastExecutionOfATimerItRestarts() throws Exception {
		TimerInfo timerInfo = startedTimerInfo(60000);
		long lastExecution = timerInfo.getLastExecution().getTimeInMillis();

		// With a 60000 ms interval the row is ten and a half minutes overdue and must get a new
		// timer.
		assertTrue(synchronize().contains(timerInfo.getId()));

		bean(IdentityManagerImpl.class);
		// The restart must not rewrite lastExecution, so the stored millis equal those set in
		// startedTimerInfo.
		assertEquals(lastExecution, InjectionHelper.entityManager.find(TimerInfo.class, timerInfo.getId()).getLastExecution().getTimeInMillis());
	}

	/**
	 * JUnit fails the test after 60 seconds, so a synchronizer that never returns shows as a
	 * failure.
	 */
	@Test(timeout = 60000)
	public void theSynchronizerTakesAnIntervalOfZeroForASingleRunAsTheTimeOutBeanDoes() throws Exception {
		TimerInfo timerInfo = startedTimerInfo(0);

		// An interval of 0 marks a single run, and no new timer is expected for it.
		assertFalse(synchronize().contains(timerInfo.getId()));
	}
}
