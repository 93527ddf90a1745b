/*
 * A persisted process action that, when run, either hands over to another Action it references or
 * instantiates the handler class its Delegation names and runs it with the ExecutionContext. The
 * handler configuration lives in the Delegation as element text: getXMLParameters flattens the
 * top-level elements into "name=value;name=value", and setParameters rebuilds the configuration
 * from such text while keeping the <expression> element that getAssigneeExpression reads.
 * setActionClass and setParameters create the Delegation when there is none.
 */
package org.jbpm.graph.def;

import com.solsarel.base.LoomSerializableImpl;

import java.util.StringTokenizer;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmException;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;

/**
 * runs an ActionHandler (named by its delegation) when its event fires, or another
 * (referenced) action.
 */
@Entity
@Table(name = "LOOM_ACTION")
public class Action extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	private Delegation actionDelegation;

	private Event event;

	private ProcessDefinition processDefinition;

	private Action referencedAction;

	private String actionExpression;

	private boolean async;

	private boolean propagationAllowed = true;

	public Action() {
	}

	public Action(Delegation actionDelegationGot) {
		actionDelegation = actionDelegationGot;
	}

	/**
	 * Cascade ALL makes persisting, merging or removing an action do the same to its delegation.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "ACTIONDELEGATION_")
	public Delegation getActionDelegation() {
		return actionDelegation;
	}

	public void setActionDelegation(Delegation actionDelegation) {
		this.actionDelegation = actionDelegation;
	}

	@ManyToOne
	@JoinColumn(name = "EVENT_")
	@XmlTransient
	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	@ManyToOne
	@JoinColumn(name = "PROCESSDEFINITION_")
	@XmlTransient
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	@ManyToOne
	@JoinColumn(name = "REFERENCEDACTION_")
	@XmlTransient
	public Action getReferencedAction() {
		return referencedAction;
	}

	public void setReferencedAction(Action referencedAction) {
		this.referencedAction = referencedAction;
	}

	@Column(name = "EXPRESSION_", length = 4000)
	public String getActionExpression() {
		return actionExpression;
	}

	public void setActionExpression(String actionExpression) {
		this.actionExpression = actionExpression;
	}

	@Column(name = "ISASYNC_")
	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	@Column(name = "ISPROPAGATIONALLOWED_")
	public boolean isPropagationAllowed() {
		return propagationAllowed;
	}

	public void setPropagationAllowed(boolean propagationAllowed) {
		this.propagationAllowed = propagationAllowed;
	}

	/**
	 * the type of the event this action belongs to.
	 */
	@Transient
	public String getEventType() {
		return event != null ? event.getEventType() : null;
	}

	/**
	 * the class of the handler.
	 */
	@Transient
	public String getActionClass() {
		return actionDelegation != null ? actionDelegation.getClassName() : null;
	}

	/**
	 * With no delegation yet, a new one is made for the class and tied to the current process
	 * definition, so setProcessDefinition has to come first for that link; otherwise only the
	 * class name changes and the configuration stays.
	 */
	public void setActionClass(String actionClass) {
		if (actionDelegation == null) {
			actionDelegation = new Delegation(actionClass);
			actionDelegation.setProcessDefinition(processDefinition);
		} else {
			actionDelegation.setClassName(actionClass);
		}
	}

	/**
	 * the assignment expression of the handler's configuration (element 'expression').
	 */
	@Transient
	public String getAssigneeExpression() {
		String configuration = actionDelegation != null ? actionDelegation.getConfiguration() : null;
		// Takes the text between the first opening and first closing tag, e.g.
		// "<expression>pool</expression><a>1</a>" gives "pool"; without both tags, or without a
		// delegation, the result is null.
		if (configuration != null && configuration.contains("<expression>") && configuration.contains("</expression>")) {
			return configuration.substring(configuration.indexOf("<expression>") + "<expression>".length(),
					configuration.indexOf("</expression>"));
		}
		return null;
	}

	/**
	 * the handler's other configuration values as 'name=value;name=value'.
	 */
	@Transient
	public String getXMLParameters() {
		// Scans top-level elements left to right: "<a>1</a><b/><c><d>2</d></c>" gives
		// "a=1;b=;c=<d>2</d>", since nested elements stay inside their parent's value; without a
		// delegation the result is empty.
		StringBuilder builder = new StringBuilder();
		String xml = actionDelegation != null ? actionDelegation.getXMLParameters() : "";
		int start = xml.indexOf('<');
		while (start >= 0 && start + 1 < xml.length()) {
			int nameEnd = xml.indexOf('>', start);
			// A tag without '>' or an element without its closing tag ends the scan, keeping the
			// pairs found so far.
			if (nameEnd < 0) {
				break;
			}
			String name = xml.substring(start + 1, nameEnd);
			// A self-closing element gives its name with an empty value.
			if (name.endsWith("/")) {
				appendParameter(builder, name.substring(0, name.length() - 1).trim(), "");
				start = xml.indexOf('<', nameEnd);
				continue;
			}
			String closing = "</" + name + ">";
			int valueEnd = xml.indexOf(closing, nameEnd);
			if (valueEnd < 0) {
				break;
			}
			appendParameter(builder, name, xml.substring(nameEnd + 1, valueEnd));
			// The next element is searched after the closing tag, so text between elements is
			// skipped.
			start = xml.indexOf('<', valueEnd + closing.length());
		}
		return builder.toString();
	}

	/**
	 * The separator goes only between pairs, never before the first.
	 */
	private static void appendParameter(StringBuilder builder, String name, String value) {
		if (builder.length() > 0) {
			builder.append(';');
		}
		builder.append(name).append('=').append(value);
	}

	@Transient
	public String getParameters() {
		return getXMLParameters();
	}

	/**
	 * replaces the handler's configuration values by 'name=value;name=value', keeping the
	 * assignment expression.
	 */
	public void setParameters(String parameters) {
		// Rebuilds the configuration: the current expression element first, then one element per
		// pair, e.g. "x = 1; y" gives "<x>1</x><y></y>" after it; null gives only the expression.
		StringBuilder builder = new StringBuilder();
		// Read before setConfiguration below replaces the text it comes from.
		String expression = getAssigneeExpression();
		if (expression != null) {
			builder.append("<expression>").append(expression).append("</expression>");
		}
		StringTokenizer tokenizer = new StringTokenizer(parameters != null ? parameters : "", ";");
		while (tokenizer.hasMoreTokens()) {
			// Limit 2 keeps any further '=' in the value, so "q=a=b" gives name q and value "a=b".
			String[] pair = tokenizer.nextToken().split("=", 2);
			String name = pair[0].trim();
			// Tokens without a name, such as "=v", are dropped.
			if (name.length() > 0) {
				builder.append('<').append(name).append('>').append(pair.length > 1 ? pair[1].trim() : "")
						.append("</").append(name).append('>');
			}
		}
		// Unlike in setActionClass, the delegation made here gets no class name and no process
		// definition.
		if (actionDelegation == null) {
			actionDelegation = new Delegation();
		}
		actionDelegation.setConfiguration(builder.toString());
	}

	/**
	 * runs the referenced action or the handler of the delegation; fails without either, also
	 * when only an expression is given, as the engine evaluates no expressions.
	 */
	public void execute(ExecutionContext executionContext) throws Exception {
		// A referenced action takes precedence; this action's own delegation is then not used.
		if (referencedAction != null) {
			referencedAction.execute(executionContext);
		} else if (actionDelegation != null) {
			ActionHandler actionHandler = (ActionHandler) actionDelegation.instantiate();
			actionHandler.execute(executionContext);
		} else {
			throw new JbpmException("action '" + getName() + "' has neither a handler nor a referenced action");
		}
	}

	@Override
	public String toString() {
		return "Action(" + getName() + ")";
	}
}
