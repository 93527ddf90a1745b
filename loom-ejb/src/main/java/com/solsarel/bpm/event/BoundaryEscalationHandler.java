package com.solsarel.bpm.event;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.calendar.TimTimeHelper;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.CurrentlyProcessedAction;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Fires the boundary flow only once the timer is really due for the current node instance.
 */
public class BoundaryEscalationHandler extends BoundaryEventHandler {

	/**
	 * Executed if the timer event occurs.
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		Action action = executionContext.getAction();

		CurrentlyProcessedAction cpa = executionContext
				.getCurrentlyProcessedAction();
		NodeInstance niFrom = cpa.getCurrentNodeInstance();
		
		// Check if the correct action was triggered.
		if (action.getName().equals(cpa.getCurrentAction().getName())) {
			
			// The interval is read from the action name itself, so renaming the action changes the
			// escalation time.
			Integer val = TimTimeHelper.parseIntervalStringToSeconds(TimTimeHelper.fetchTimeInterval(action.getName()));
						
    		int escByName = TimTimeHelper.shouldEscalateConsideringName(niFrom, val);
    		
    		// A result of 1 forces escalation and 0 falls back to the remaining time; any other
    		// value, or a null remaining time under 0, blocks it.
    		if (escByName == 1 || (escByName == 0 && niFrom.getRemainingTime() != null && niFrom.getRemainingTime().intValue() <= 0) ) {
    			super.execute(executionContext);
			}			
		}
		
	}

	@Override
	protected void getTokenAndSignal(ExecutionContext executionContext,
			Node node) {

		String eventType = executionContext.getEvent().getEventType();
		if (eventType.equals("node-boundary-escalation-int") || eventType.equals("node-boundary-escalation")) {
			// escalations with intermediate boundary events leave the current token and
			// token is not generated for boundary event node
			super.getTokenAndSignal(executionContext, node);
		} else {
			// escalations without intermediate boundary events create new tokens
			Transition transition = new Transition();
			transition.setFrom(executionContext.getNode());
			transition.setTo(node);
			// The new child token is what carries the escalation path, so the token waiting at the
			// task is not moved.
			Token token = new Token(executionContext.getToken(), "Escalation token", executionContext.getJbpmContext());
			ExecutionContext childExecutionContext = new ExecutionContext(token, executionContext.getJbpmContext());
			
			// also needed to actually continue process execution after escalation intermediate events
			CurrentlyProcessedAction cpa = executionContext
					.getCurrentlyProcessedAction();
			NodeInstance niFrom = cpa.getCurrentNodeInstance();
			// The first task instance of the node is handed to the child context so actions after
			// the escalation can see it.
			if (niFrom.getTaskInstances() != null && !niFrom.getTaskInstances().isEmpty()) {
				TaskInstance recentTaskInstance = niFrom.getTaskInstances().iterator().next();
				childExecutionContext.setTaskInstance(recentTaskInstance);
			}
			node.leave(childExecutionContext, transition);
		}
	}

}
