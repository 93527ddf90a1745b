/*
 * Stores one process variable as a JPA entity in a single table, with the concrete subclass, and
 * so the CLASS_ discriminator, chosen from the runtime type of the value. The create factory picks
 * that subclass through createForValue, then fills in the name, the token, and the token's process
 * instance and client, and sets the value last. Each subclass maps its own value column and
 * decides through supports which values it accepts. An instance links to its owner through
 * many-to-one columns: a token, a token variable map, a process instance or a process instance
 * draft.
 */
package org.jbpm.context.exe;

import com.solsarel.base.BasicVersionedEntityImpl;
import com.solsarel.bpm.entities.ProcessInstanceDraft;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmException;
import org.jbpm.context.exe.variableinstances.DateInstance;
import org.jbpm.context.exe.variableinstances.DoubleInstance;
import org.jbpm.context.exe.variableinstances.LongInstance;
import org.jbpm.context.exe.variableinstances.NullInstance;
import org.jbpm.context.exe.variableinstances.SerializableInstance;
import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * a stored process variable; the subclass is chosen by the type of the value.
 */
@Entity
@Table(name = "LOOM_VARIABLEINSTANCE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS_", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("V")
public abstract class VariableInstance extends BasicVersionedEntityImpl {

	private static final long serialVersionUID = 1L;

	private Token token;

	private TokenVariableMap tokenVariableMap;

	private ProcessInstance processInstance;

	private ProcessInstanceDraft processInstanceDraft;

	private String label;

	/**
	 * a variable instance for the value; without token it belongs to no process instance
	 * (e.g. a draft's variable).
	 */
	public static VariableInstance create(Token token, String name, Object value) {
		// An unsupported value type throws here, before any field is set.
		VariableInstance variableInstance = createForValue(value);
		variableInstance.setName(name);
		variableInstance.setToken(token);
		if (token != null) {
			variableInstance.setProcessInstance(token.getProcessInstance());
			// The client stays null when the token has no process instance.
			variableInstance.setClient(token.getProcessInstance() != null ? token.getProcessInstance().getClient() : null);
		}
		// The value is set after the name so that SerializableInstance can name the variable in
		// its error message if serialization fails.
		variableInstance.setValue(value);
		return variableInstance;
	}

	/**
	 * The checks run in order and the first match wins. Integer 5 is not a Long, so it lands in
	 * SerializableInstance. A java.sql.Timestamp is a Date but not exactly Date.class, so it falls
	 * through to SerializableInstance too. A value that is not Serializable ends in the
	 * JbpmException.
	 */
	private static VariableInstance createForValue(Object value) {
		if (value == null) {
			return new NullInstance();
		}
		if (value instanceof String) {
			return new StringInstance();
		}
		if (value instanceof Long) {
			return new LongInstance();
		}
		if (value instanceof Double) {
			return new DoubleInstance();
		}
		// The exact-class test matches DateInstance.supports, so a Date subclass is never cast
		// into the DATEVALUE_ column.
		if (value instanceof Date && value.getClass() == Date.class) {
			return new DateInstance();
		}
		if (value instanceof Serializable) {
			return new SerializableInstance();
		}
		throw new JbpmException("value of type " + value.getClass().getName() + " can't be stored in a process variable");
	}

	/**
	 * true if this instance can hold the value.
	 */
	public abstract boolean supports(Object value);

	/**
	 * Transient here because each subclass maps its own typed getter to its own column.
	 */
	@Transient
	public abstract Object getValue();

	public abstract void setValue(Object value);

	@ManyToOne
	@JoinColumn(name = "TOKEN_")
	@XmlTransient
	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	@ManyToOne
	@JoinColumn(name = "TOKENVARIABLEMAP_")
	@XmlTransient
	public TokenVariableMap getTokenVariableMap() {
		return tokenVariableMap;
	}

	public void setTokenVariableMap(TokenVariableMap tokenVariableMap) {
		this.tokenVariableMap = tokenVariableMap;
	}

	@ManyToOne
	@JoinColumn(name = "PROCESSINSTANCE_")
	@XmlTransient
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	@ManyToOne
	@JoinColumn(name = "PROCESSINSTANCEDRAFT_")
	@XmlTransient
	public ProcessInstanceDraft getProcessInstanceDraft() {
		return processInstanceDraft;
	}

	public void setProcessInstanceDraft(ProcessInstanceDraft processInstanceDraft) {
		this.processInstanceDraft = processInstanceDraft;
	}

	@Column(name = "LABEL_")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		// For a string variable named "amount" this gives "StringInstance(amount)".
		return getClass().getSimpleName() + "(" + getName() + ")";
	}
}
