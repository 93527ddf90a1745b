package com.solsarel.bpm.actionhandler;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.EscalationHandler;
import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.SessionBeanHelper;

import java.util.Calendar;
import java.util.List;

import javax.ejb.EJBContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * Escalates the current node by signalling every child token at the root token's node.
 */
public class NodeEscalationHandler implements EscalationHandler {

	private Log logger = LogFactory.getLog(this.getClass());
	
	@Override
	public Calendar handleEscalation(ProcessInstance processInstanceGot, EscalationManager escalationManagerGot, EJBContext ejbContext) { 
		logger.info("NodeScalationHandler.handleEscalation with Parameter: Prozessinstanz: " + processInstanceGot + " .");
	
		try {
			ProcessInstanceManager processInstanceManager = SessionBeanHelper.getManagerBean(escalationManagerGot, ProcessInstanceManager.class);			
			//Damit dieser Knoten nicht mehrfach escaliert wird
			processInstanceGot.getRootToken().getNodeInstance().setAllowedToEscalate(false);

			//Alle Kind-Token am Knoten durchgehen und signalisieren
			List<Token> lToken = processInstanceGot.getRootToken().getChildrenAtNode(processInstanceGot.getRootToken().getNodeInstance().getNode());
			
			for (Token token : lToken) {				
				//Wenn die PV escalationVariable gesetzt ist, dann bekommmt der token die Variable 
				//Wert escalation
				String strVariableName = (String) processInstanceGot.getContextInstance().getVariable("escalationVariable");
				if ( StringUtils.isBlank(strVariableName) ) {
					//Fehlt die Escalation Variable wird das Signal dennoch geschickt,
					//aber die Variable wird nicht gesetzt
					logger.error("Fehler beim Eskalieren von PI: " + processInstanceGot + " EscalationVariable nicht gefunden. Es wird nur die Instanz gesignaled." );
				}else{
					//Die Variable wird für den Token gesetzt
					processInstanceGot.getContextInstance().setVariable(strVariableName , "escalation" ,token);
					logger.warn("Viva la Escalation!: setting " + strVariableName +" to escalation");
				}
				// Signals the token even when no variable was set; the 0L is passed unchanged to
				// signal.
				processInstanceManager.signal(token.getId(), 0L);
			}			
		} catch (LoomException e) {
			logger.error("Fehler beim Eskalieren der Instanz: " + processInstanceGot ,e);
 		}
		//Wir wollen das die Escalation-Methode nicht mehr aufgerufen wird.
		return null;
	}

}
