/*
 * Runs as a jBPM action that attaches another action handler, given by class name, to every plain
 * Node and TaskNode of the running definition except the node it runs on. For each such node it
 * finds or creates the event of the configured type, task-end by default. Unless an action with
 * the configured name is already on that event, it creates a named action, registers it with the
 * definition, and gives it a Delegation whose configuration is XML built from mandatoryFields.
 * Because of the name check, running it again adds no duplicate to an event.
 */
package com.solsarel.bpm.actionhandler;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.action.ActionTypes;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;

public class AddActionHandlerToNodes implements ActionHandler {

    private static final long serialVersionUID = 8811103128253811684L;
    private String eventType = "task-end";
    private String actionName;
    private String actionClass;
    /**
     * Holds semicolon-separated key=value pairs. For example, "a=1; b=2" becomes
     * "<a>1</a>\n<b>2</b>\n" as the delegation configuration.
     */
    private String mandatoryFields = "";

    @Override
    public void execute(ExecutionContext ec) throws Exception {
        ProcessDefinition def = ec.getProcessDefinition();
        Node node;

        String parameterString = "";
        if (!StringUtils.isBlank(mandatoryFields)) {
            String[] parameters = mandatoryFields.split(";");

            for (String parameter : parameters) {
                String clearParam = parameter.trim();
                // Requiring indexOf > 0 skips entries with no "=" or an empty key such as "=x".
                // Only the text up to a second "=" is kept: "a=b=c" yields "<a>b</a>".
                if (clearParam.length() > 0 && clearParam.indexOf("=") > 0) {

                    String parameterArray[] = clearParam.split("=");
                    parameterString += "<" + parameterArray[0] + ">" + parameterArray[1] + "</" + parameterArray[0] + ">\n";
                }
            }
        }

        for (Iterator<Node> it = def.getNodes().iterator(); it.hasNext();) {
            node = it.next();
            // Node types are matched by simple class name, ignoring case, so classes with any
            // other simple name are left untouched.
            if (!node.equals(ec.getNode()) && (node.getClass().getSimpleName().equalsIgnoreCase("Node") || node.getClass().getSimpleName().equalsIgnoreCase("TaskNode"))) {
                Event event = null;
                event = node.getEvent(this.eventType);

                if (event == null) {
                    event = new Event(this.eventType);
                    // From here on the code uses the event that addEvent returns, so the action is
                    // attached to the instance the node actually holds.
                    event = node.addEvent(event);
                }
                Collection<org.jbpm.graph.def.Action> actions = event.getActions();
                boolean actionExists = false;
                if (actions != null) {
                    Iterator<org.jbpm.graph.def.Action> actionIter = actions.iterator();
                    while (!actionExists && actionIter.hasNext()) {
                        org.jbpm.graph.def.Action action = actionIter.next();
                        // Names are compared ignoring case and null-safely. If actionName is null,
                        // an existing unnamed action counts as a match and nothing is added.
                        if (StringUtils.equalsIgnoreCase(action.getName(), actionName)) {
                            actionExists = true;
                        }
                    }
                }

                if (!actionExists) {
                    // The action class is taken from jBPM's action type registry for the "action"
                    // element, not constructed directly.
                    Class oActionType = ActionTypes.getActionType("action");
                    org.jbpm.graph.def.Action oAction = (org.jbpm.graph.def.Action) oActionType.newInstance();
                    oAction.setName(actionName);
                    def.addAction(oAction);


                    Delegation oDelegation = new Delegation();
                    oDelegation.setClassName(actionClass);
                    oDelegation.setProcessDefinition(def);
                    oDelegation.setConfiguration(parameterString);
                    // Instantiating now makes a bad class name fail during this run, before the
                    // action is attached to the event.
                    oDelegation.instantiate();


                    if ((ActionHandler) oDelegation.getInstance() == null) {
                        throw new ClassNotFoundException("target class not found: " + oDelegation.getClassName());
                    }

                    oAction.setActionDelegation(oDelegation);
                    oAction.setEvent(event);
                    event.addAction(oAction);
                }
            }
        }
    }
}
