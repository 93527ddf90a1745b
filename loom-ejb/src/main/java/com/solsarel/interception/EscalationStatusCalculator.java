/*
 * Computes progress figures for a node instance: a task figure "done / all" counted from its task
 * instances and a time fraction from its real start against its planned span, both written back
 * onto the node instance. The around-invoke method passes each call straight through and returns
 * the target's result unchanged.
 */
package com.solsarel.interception;

import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.Calendar;
import java.util.Set;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class EscalationStatusCalculator {

	private Log logger = LogFactory.getLog(this.getClass());
	
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		return context.proceed();
	}

	private ProcessInstance setProgress(ProcessInstance processInstance) {
		return processInstance;
	}

	private NodeInstance setProgress(NodeInstance nodeInstance) {
		Calendar calNow = Calendar.getInstance();
				
		ProcessInstance processInstance = nodeInstance.getProcessInstance();
		CalendarProfil calendarProfil = processInstance.getCalendarProfil();
		
		//**** Aufgaben ***
		Set<TaskInstance> taskInstances = nodeInstance.getTaskInstances();
		int allTasks = 0;
		// With no task instances, progressTask is not set and keeps whatever it held before.
		if(taskInstances!=null && taskInstances.size()!=0){
			allTasks = taskInstances.size();
			int openTasks = 0;
			//iterate taskInstances and count opentasks
			if(taskInstances!=null && taskInstances.size()!=0){
				for(TaskInstance taskInstance: taskInstances){
					if(taskInstance.isOpen()){
						openTasks++;
					}
				}
			} else {
				openTasks = allTasks;
			} 
			// A task counts as done when it is no longer open. For example, 5 tasks with 2 open
			// give "3 / 5".
			nodeInstance.setProgressTask((allTasks-openTasks)+" / "+allTasks);
		}
				
		//**** Zeit ****
		double progressTime = 0.0;
		Calendar calRealStart = nodeInstance.getRealStart();
		if(calRealStart!=null){
			if(nodeInstance.getRealEnd()!=null){
				// A node with a real end counts as fully complete, whatever the timestamps say.
				progressTime = 1.0;
			} else {
				if(calRealStart.before(calNow) && nodeInstance.getCalSEZ()!=null && nodeInstance.getCalFAZ()!=null){
					nodeInstance.getNode().getDuration();
					BusinessCalendar.calculateDuration(calRealStart, calNow, calendarProfil);
					// The planned span is SEZ minus FAZ and the elapsed time is now minus the real
					// start, both in milliseconds.
					long lDurAll = nodeInstance.getCalSEZ().getTimeInMillis() - nodeInstance.getCalFAZ().getTimeInMillis();
					long lDurReal = calNow.getTimeInMillis() - calRealStart.getTimeInMillis();
					if(lDurReal>0 && lDurAll>0){
						// The result is rounded to two decimals and not capped. For example, a 10
						// h span with 4 h elapsed gives 0.4, and 12 h elapsed gives 1.2.
						progressTime = Math.round((lDurReal/(double)lDurAll)*100d)/100d;
					}
				} else {
					// A real start that is not before now, or a missing SEZ or FAZ, also yields
					// 1.0.
					progressTime = 1.0;
				}
			}
		}
		// The value stays 0.0 when there is no real start, or when either duration is zero or
		// negative.
		nodeInstance.setProgressTime(progressTime);
		
		return nodeInstance;
	}
}
