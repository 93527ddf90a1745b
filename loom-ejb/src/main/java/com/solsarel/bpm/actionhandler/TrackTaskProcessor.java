/*
 * Records who completed a task and when, as process variables, and wires itself onto task ends.
 * Run with a task instance, it reads the current user and the time and writes each enabled field
 * under a key made of node name, task name and a field suffix. Run without one, it walks the
 * process definition and hangs a copy of itself, carrying the same flags, on the task-end event of
 * each TaskNode. Later task completions then come back through the first branch.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.identity.entities.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.action.ActionTypes;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;

public class TrackTaskProcessor implements ActionHandler {

    /**
     * When true, also writes keys built from the node instance name, in addition to the lastLoop
     * keys, which are written whatever this flag says.
     */
    private boolean captureLoops;
    /**
     * Each of these flags enables one user or time field, and the same values are copied into the
     * configuration of every handler installed on a task-end event.
     */
    private boolean name;
    private boolean namefirst;
    private boolean namelast;
    private boolean email;
    private boolean dateAndTime;

    private static final long serialVersionUID = 1182565643501132133L;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        // A task instance is present when this runs on a task event; without one, the else branch
        // only sets up the event wiring.
        if (executionContext.getTaskInstance() != null) {
            Date dt = new Date();
            SimpleDateFormat resultFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String dateAndTimeStr = resultFormat.format(dt);

            User user = executionContext.getJbpmContext().getUser();

            String nameStr = user.getName();
            String nameFirstStr = user.getNamefirst();
            String nameLastStr = user.getNamelast();
            String emailStr = user.getEmail();
            String nodeNameLoopStr = executionContext.getNodeInstance().getName();
            // The definition node name is the same on every pass through the node, so the lastLoop
            // keys are overwritten and hold the values of the latest completion.
            String nodeNameNoLoopStr = executionContext.getNode().getName();
            String taskNameStr = executionContext.getTaskInstance().getName();

            ContextInstance ci = executionContext.getProcessInstance().getContextInstance();

            // nodeNameLoopStr is the name of the executed node instance
            // taskNameStr is the name of the executed task
            if (this.captureLoops) {
                if (name) {
                    ci.setVariable(nodeNameLoopStr + "_" + taskNameStr + "_user", nameStr);
                }
                if (namefirst) {
                    ci.setVariable(nodeNameLoopStr + "_" + taskNameStr + "_firstname", nameFirstStr);
                }
                if (namelast) {
                    ci.setVariable(nodeNameLoopStr + "_" + taskNameStr + "_lastname", nameLastStr);
                }
                if (email) {
                    ci.setVariable(nodeNameLoopStr + "_" + taskNameStr + "_email", emailStr);
                }
                if (dateAndTime) {
                    ci.setVariable(nodeNameLoopStr + "_" + taskNameStr + "_time", dateAndTimeStr);
                }
            }

            //if you read here with a variable mapping you can get the last one => no error message
            if (name) {
                // Example: node Review and task Approve give the key Review_Approve_user_lastLoop.
                ci.setVariable(nodeNameNoLoopStr + "_" + taskNameStr + "_user_lastLoop", nameStr);
            }
            if (namefirst) {
                ci.setVariable(nodeNameNoLoopStr + "_" + taskNameStr + "_firstname_lastLoop", nameFirstStr);
            }
            if (namelast) {
                ci.setVariable(nodeNameNoLoopStr + "_" + taskNameStr + "_lastname_lastLoop", nameLastStr);
            }
            if (email) {
                ci.setVariable(nodeNameNoLoopStr + "_" + taskNameStr + "_email_lastLoop", emailStr);
            }
            if (dateAndTime) {
                ci.setVariable(nodeNameNoLoopStr + "_" + taskNameStr + "_time_lastLoop", dateAndTimeStr);
            }

        } else {
            String eventType = "task-end";
            String actionName = "TrackTaskProcessor";
            // Serializes the current flags as the field configuration for each new handler, e.g.
            // <name>true</name>, so installed copies write the same fields as this one.
            String parameterString = "<name>" + name + "</name><namefirst>" + namefirst + "</namefirst><namelast>" + namelast + "</namelast><email>" + email + "</email><dateAndTime>" + dateAndTime + "</dateAndTime><captureLoops>" + captureLoops + "</captureLoops>";
            ProcessDefinition pd = executionContext.getProcessDefinition();
            List<Node> nodeL = pd.getNodes();
            for (Node node : nodeL) {
                //get all TaskNodes => workflow.steps
                if (!node.getClass().getSimpleName().equalsIgnoreCase("TaskNode")) {
                    continue;
                }
                //add task-end event to all steps
                Event event = node.getEvent(eventType);
                // Creates the task-end event when the node has none yet, so an action can be
                // attached to it.
                if (event == null) {
                    event = node.addEvent(new Event(eventType));
                }
                //add a TrackTaskProcessor action to the step which catches the end event
                List<Action> actions = event.getActions();
                if (actions != null && !actions.isEmpty()) {
                    for (Action action : actions) {
                        // Finding a TrackTaskProcessor action already on this event ends the whole
                        // method, so nodes later in the list are left as they are.
                        if (actionName.equalsIgnoreCase(action.getName())) {
                            return;
                        }
                    }
                }
                // Builds a plain action through the class registered for the action element type,
                // and registers it with the process definition.
                Class actionType = ActionTypes.getActionType("action");
                Action action = (Action) actionType.newInstance();
                action.setName(actionName);
                pd.addAction(action);
                Delegation actionDelegation = new Delegation();
                actionDelegation.setClassName(this.getClass().getName());
                actionDelegation.setProcessDefinition(pd);
                actionDelegation.setConfiguration(parameterString);
                // instantiate builds the handler from the class name and configuration; a null
                // instance becomes a ClassNotFoundException before anything is attached to the
                // event.
                actionDelegation.instantiate();
                if (((ActionHandler) actionDelegation.getInstance()) != null) {
                    action.setActionDelegation(actionDelegation);
                    action.setEvent(event);
                    event.addAction(action);
                } else {
                    throw new ClassNotFoundException("target class not found: " + actionDelegation.getClassName());
                }
            }
        }
    }
}
