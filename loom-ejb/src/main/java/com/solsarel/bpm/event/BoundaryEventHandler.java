package com.solsarel.bpm.event;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.SessionBeanHelper;

import java.util.List;
import java.util.Stack;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * id is the shape id of the node the boundary event belongs to; outgoing is kept but not read
 * here.
 */
public abstract class BoundaryEventHandler implements ActionHandler {

	private String id;
	private String outgoing;

	/**
	 * Find the correct transition and forwards the token through it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void execute(ExecutionContext executionContext) throws Exception {
		EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);

		ProcessInstance pi = executionContext.getCurrentlyProcessedAction().getCurrentNodeInstance().getProcessInstance();
		ProcessDefinition pd = pi.getProcessDefinition();
		
		// Looks for an open instance of the attached node in this process instance and definition.
		Query queryNotEnded = entityManager.createQuery("select ni from " + NodeInstance.class.getSimpleName() + " ni where ni.realEnd is null "
				+ "and ni.processInstance.id = :piId "
				+ "and ni.node.signavioShapeId = :sid "
				+ "and ni.node.processDefinition.id = :pdId");
		queryNotEnded.setParameter("sid", id);
		queryNotEnded.setParameter("piId", pi.getId());
		queryNotEnded.setParameter("pdId", pd.getId());
		
		Node node = null;
		
		List<NodeInstance> res = queryNotEnded.getResultList();
		
		if (!res.isEmpty()) {
			// If several instances are open, the first the query returns is used.
			node = res.get(0).getNode();
		} else {
			
			// check NOT only the currently executed node instance: if it is a loop node,
			// we have to grab the end node of the previous loop step; if the loop node
			// is executed for the first time, we do not find any originating node instance,
			// which is intended		
			
			if (executionContext.getCurrentlyProcessedAction().getCurrentNodeInstance().getName().contains("(L:")) {
				// Newest ended instance first, so the last pass of the loop is taken.
				Query queryEnded = entityManager.createQuery("select ni from " + NodeInstance.class.getSimpleName() + " ni where ni.realEnd is not null "
						+ "and ni.processInstance.id = :piId "
						+ "and ni.node.signavioShapeId = :sid "
						+ "and ni.node.processDefinition.id = :pdId "
						+ "order by ni.realEnd desc");
				queryEnded.setParameter("sid", id);
				queryEnded.setParameter("piId", pi.getId());
				queryEnded.setParameter("pdId", pd.getId());
				
				List<NodeInstance> resEnded = queryEnded.getResultList();
				if (!resEnded.isEmpty()) {
					NodeInstance orig = resEnded.get(0);
					node = orig.getNode();
				} // else: skip listener, intended behaviour
			}	 	
		}
		
		// With no matching node instance the event is dropped with no error.
		if (node != null) {
			getTokenAndSignal(executionContext, node);
		} 
		
	}

	protected void getTokenAndSignal(ExecutionContext executionContext, Node node) {
		Token token = findCorrectToken(executionContext);
		// A locked token would refuse to leave; the lock is lifted with the owner id the token
		// itself uses, then put back so the token ends in the same lock state.
		boolean wasLocked = token.isLocked();
		if (wasLocked) {
			String lockOwnerId = "token[" + token.getId() + "]";
			token.unlock(lockOwnerId);
		}
		Transition transition = new Transition();
		transition.setFrom(token.getNode());
		transition.setTo(node);
		// Keeps events from firing again on the node instance being left.
		executionContext.addForbiddenNodeInstanceForEventsFire(token.getNodeInstance().getId());
		// If leave throws, the lock is not restored.
		token.getNode().leave(executionContext, transition);
		if (wasLocked) {
			String lockOwnerId = "token[" + token.getId() + "]";
			token.lock(lockOwnerId);
		}
	}

	/**
	 * Finds the token whose node fired the event, so that transitions are executed from the correct token when the
	 * boundary event is inside a subprocess. Falls back to the token of the execution context.
	 */
	private Token findCorrectToken(ExecutionContext executionContext) {
		// The context token is what is returned if the search fails or finds nothing.
		Token resultToken = executionContext.getToken();
		try {
			// If the actual firing node is inside a subprocess, the node that fired the event needs
			// to be found.
			GraphElement nodeThatFiredEvent = executionContext.getAction().getEvent().getGraphElement();
			boolean found = false;
			// We need to walk through all existing tokens.
			Stack<Token> tokenStack = new Stack<Token>();
			tokenStack.add(resultToken);
			// Depth-first walk over the token tree; it stops at the first token whose node is the
			// one that fired the event.
			while (!found && !tokenStack.isEmpty()) {
				Token pop = tokenStack.pop();
				// If the node.id equals the id of the event, the correct token was found.
				if (pop.getNode().getId().equals(nodeThatFiredEvent.getId())) {
					found = true;
					resultToken = pop;
				} else {
					// Add the children to the stack
					for (Token tk : pop.getChildren().values()) {
						tokenStack.push(tk);
					}
				}
			}
		} catch (Exception e) {
			// ignore exception, as we just guess the correct token, and ending a process instance can sometimes lead to
			// exceptions when accessing the tokens again
		}
		return resultToken;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(String outgoing) {
		this.outgoing = outgoing;
	}
	
	/**
	 * Allows to handle boundary events, which are attached to things in a loop
	 */
	public static String cutLoopPostfix (NodeInstance ni) {
		String res = null;
		if (ni.getName().contains("(L:")) {
			res = "(L:" + ni.getLoopCount() + ")";
		} 
		return res;
	}

}
