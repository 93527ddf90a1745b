package org.jbpm.graph.node;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * splits the path: the arriving token waits here and one child token per leaving
 * transition goes on; the children are named after their transitions.
 */
@Entity
@DiscriminatorValue("F")
public class Fork extends Node {

	private static final long serialVersionUID = 1L;

	public Fork() {
	}

	public Fork(String name) {
		super(name);
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		Token token = executionContext.getToken();
		List<Token> children = new ArrayList<Token>();
		List<Transition> transitions = new ArrayList<Transition>(getLeavingTransitions());
		for (Transition transition : transitions) {
			children.add(new Token(token, childName(token, transition), executionContext.getJbpmContext()));
		}
		// the children leave only when all exist, so a join after the fork waits for all of them
		for (int i = 0; i < transitions.size(); i++) {
			ExecutionContext childContext = new ExecutionContext(children.get(i), executionContext.getJbpmContext());
			leave(childContext, transitions.get(i));
		}
	}

	private static String childName(Token parent, Transition transition) {
		String base = transition.getName() != null ? transition.getName() : "tkn";
		String name = base;
		for (int i = 2; parent.getChildren() != null && parent.getChildren().containsKey(name); i++) {
			name = base + i;
		}
		return name;
	}
}
