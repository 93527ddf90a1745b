package com.solsarel.bpm.actionhandler;

import com.solsarel.identity.entities.User;
import com.solsarel.util.VariablesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Appends or overwrites a process variable with text whose placeholders are filled from process
 * variables plus current user, time and node name.
 */
public class TrackProcessHandler implements ActionHandler {

    private static final long serialVersionUID = 3947226650597571084L;
    private Log logger = LogFactory.getLog(getClass());

    //Variables
    private String inputText;
    private String processVariable;
    private String delimiter;

    public TrackProcessHandler() {
    }

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        
        ContextInstance ci = executionContext.getContextInstance();

        // Map with available Variables
        Map<String, String> vm = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());

        Map<String,Object> pv =  executionContext.getContextInstance().getVariables();

        // Current User
        User currUser = executionContext.getJbpmContext().getUser();

        // Date and Time
        Date dt = new Date();
        // Only hour and minute are inserted, so ${CURRENT_TIME} carries no date.
        SimpleDateFormat resultFormat = new SimpleDateFormat("HH:mm");

        // Put Date, Time and User in Variable Map
        vm.put("${CURRENT_USER_NAMEFIRST}", currUser.getNamefirst());
        vm.put("${CURRENT_USER_NAMELAST}", currUser.getNamelast());
        vm.put("${CURRENT_TIME}", resultFormat.format(dt));
        vm.put("${CURRENT_TASK}", executionContext.getNodeInstance().getNode().getName());
        

        // Replace variables in inputText string
        String inputText = VariablesHelper.replaceVariablesFromProperties(this.inputText, ci, vm);
        
        // Replace Variable names
        String processVariable = VariablesHelper.replaceVariablesFromProperties(this.processVariable, ci, vm);
        // The results are kept in local variables, so a second execute on the same instance
        // starts again from the configured templates.
        String delimiter = VariablesHelper.replaceVariablesFromProperties(this.delimiter, ci, vm);

        // Add existing variable with new one
        if(delimiter != null && !delimiter.isEmpty()){
            // Appending happens only with a non-empty delimiter and an existing variable;
            // otherwise the variable is overwritten. Example: old "a", delimiter ";", input "b"
            // gives "a;b".
            if(pv.containsKey(processVariable)){
                inputText = pv.get(processVariable) + delimiter + inputText;
            }
        }
        // Set variable in context instance
        executionContext.setVariable(processVariable, inputText);
        logger.info("SET VARIABLE: " + processVariable + " => " + inputText);
    }
}
