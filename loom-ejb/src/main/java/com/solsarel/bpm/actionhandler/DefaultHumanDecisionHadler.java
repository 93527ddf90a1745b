/*
 * Picks the leaving transition for a decision node. With exactly one transition, it returns that
 * transition's name. With several, it returns the node instance's default leaving transition, or
 * throws NoTransitionSelectedException when none has been chosen. The exception message uses the
 * node's translated name for the current user's locale. If that is missing, it uses the node's
 * first default translation, and then the node instance name. Parameters are attached so callers
 * can tell which node instance needs a choice.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.NoTransitionSelectedException;
import com.solsarel.i18n.beans.impl.TranslationManagerImpl;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

public class DefaultHumanDecisionHadler implements DecisionHandler{


	private static final long serialVersionUID = 7977077468752416477L;

	@Override
    public String decide(ExecutionContext executionContext) throws Exception {
        Node currentNode = executionContext.getNode();
        NodeInstance currentNodeInstance = executionContext.getNodeInstance();
        List<Transition> leavingTransitions = currentNode.getLeavingTransitions();
        
        // With several transitions, a choice must already be stored as the node instance's default
        // leaving transition.
        if (leavingTransitions.size() > 1){
        	if (currentNodeInstance.getDefaultLeavingTransition() == null){

                User user = JNDIHelper.getIdentityManager(executionContext.getJbpmContext()).getCurrentUser();

                Translation translation = TranslationManagerImpl.getByLocale(currentNode.getTranslations(), user.getLocale());

                if (translation == null || StringUtils.isEmpty(translation.getMatchName())){
                	// An empty or missing default-translation list makes get(0) throw; the
                	// exception is swallowed and the earlier translation, possibly null, is kept.
                	try{
                		translation = currentNode.getDefaultTranslations().get(0);
                	}catch(Exception e){}
                }

        		// Falls back to the node instance name when no translation has a non-empty match
        		// name.
        		String nodeInstanceName = translation != null && !StringUtils.isEmpty(translation.getMatchName()) ? translation.getMatchName() : currentNodeInstance.getName();
        		
        		NoTransitionSelectedException exception = new NoTransitionSelectedException("No transition selected for NodeInstance: " + nodeInstanceName + "["+currentNodeInstance.getId()+"]");
                exception.addParameter("EXCEPTION_TYPE", "NO_TRANSITION_SELECTED");
                exception.addParameter("fork-type", "XOR");
                exception.addParameter("nodeInstance-id", String.valueOf(currentNodeInstance.getId()));
                // The parameters carry the raw instance name, not the translated one used in the
                // message.
                exception.addParameter("nodeInstance-name",currentNodeInstance.getName());

                throw exception;
        	}else {
        		return currentNodeInstance.getDefaultLeavingTransition().getName();
        	}

        }else if(leavingTransitions.size() == 1){
        	return leavingTransitions.get(0).getName();
        }

        // A node with no leaving transitions yields null.
        return null;
    }
}
