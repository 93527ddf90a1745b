/*
 * Resolves variable names along a token's parent chain, so a value on the root token is visible
 * from every child token unless a nearer token holds the same name. setVariable changes a variable
 * where it is found on that chain and only otherwise creates it, while createVariable always
 * writes on the given token. A type change replaces the instance, and every set, create and delete
 * adds a StringUpdateLog when the process instance has a logging instance. The methods without a
 * token act on the root token.
 */
package org.jbpm.context.exe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.context.log.variableinstance.StringUpdateLog;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.exe.LoggingInstance;
import org.jbpm.module.exe.ModuleInstance;

/**
 * the process variables of a process instance, kept per token. Reading a variable on a
 * token looks in the token's variables, then in its parents' up to the root token
 * (the process variables). Each change is logged in the logging instance.
 */
@Entity
@DiscriminatorValue("C")
public class ContextInstance extends ModuleInstance {

	private static final long serialVersionUID = 1L;

	/**
	 * Not keyed by token: every lookup scans this list, so its cost grows with the number of
	 * tokens holding variables.
	 */
	private List<TokenVariableMap> tokenVariableMaps = new ArrayList<TokenVariableMap>();

	public ContextInstance() {
	}

	@OneToMany(mappedBy = "contextInstance", cascade = CascadeType.ALL)
	@XmlTransient
	public List<TokenVariableMap> getTokenVariableMaps() {
		return tokenVariableMaps;
	}

	public void setTokenVariableMaps(List<TokenVariableMap> tokenVariableMaps) {
		this.tokenVariableMaps = tokenVariableMaps;
	}

	/**
	 * Null when no process instance is attached; the root-token methods then pass null, so reads
	 * find nothing and writes look for or create a map whose token is null.
	 */
	private Token rootToken() {
		ProcessInstance processInstance = getProcessInstance();
		return processInstance != null ? processInstance.getRootToken() : null;
	}

	/**
	 * Matches by reference, or by equal database id when both tokens have one, so an unsaved token
	 * only matches itself. With create false a missing map gives null; with create true a new map
	 * linked to this instance is appended.
	 */
	private TokenVariableMap getTokenVariableMap(Token token, boolean create) {
		for (TokenVariableMap map : tokenVariableMaps) {
			Token other = map.getToken();
			if (other == token || other != null && token != null && other.getId() != null && other.getId().equals(token.getId())) {
				return map;
			}
		}
		if (!create) {
			return null;
		}
		TokenVariableMap map = new TokenVariableMap(token, this);
		tokenVariableMaps.add(map);
		return map;
	}

	// ---- process variables (root token) ----

	public Object getVariable(String name) {
		return getVariable(name, rootToken());
	}

	public void setVariable(String name, Object value) {
		setVariable(name, value, rootToken());
	}

	public void createVariable(String name, Object value) {
		createVariable(name, value, rootToken());
	}

	/**
	 * A variable whose value is null still counts as present here, unlike a null check on
	 * getVariable.
	 */
	public boolean hasVariable(String name) {
		return getVariableInstance(name, rootToken()) != null;
	}

	public void deleteVariable(String name) {
		deleteVariable(name, rootToken());
	}

	@Transient
	public Map<String, Object> getVariables() {
		return getVariables(rootToken());
	}

	/**
	 * Each entry goes through setVariable, so names already on the root are changed, others are
	 * created there, and each gets its own log entry.
	 */
	public void addVariables(Map<String, Object> variables) {
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			setVariable(entry.getKey(), entry.getValue());
		}
	}

	// ---- token variables ----

	/**
	 * the value on the token or, if it has none, on its parents.
	 */
	public Object getVariable(String name, Token token) {
		VariableInstance variableInstance = getVariableInstance(name, token);
		return variableInstance != null ? variableInstance.getValue() : null;
	}

	/**
	 * the variable instance on the token or, if it has none, on its parents.
	 */
	public VariableInstance getVariableInstance(String name, Token token) {
		// Walks from the token up to its root and returns the first match. Example: the root holds
		// x=1 and a child holds x=2, so reading x on the child gives 2 and on the root gives 1.
		for (Token t = token; t != null; t = t.getParent()) {
			TokenVariableMap map = getTokenVariableMap(t, false);
			if (map != null && map.getVariableInstance(name) != null) {
				return map.getVariableInstance(name);
			}
		}
		return null;
	}

	/**
	 * changes the variable where it exists (on the token or a parent), else creates it on
	 * the token.
	 */
	public void setVariable(String name, Object value, Token token) {
		for (Token t = token; t != null; t = t.getParent()) {
			TokenVariableMap map = getTokenVariableMap(t, false);
			if (map != null && map.getVariableInstance(name) != null) {
				updateVariable(map, name, value, t);
				return;
			}
		}
		// Reached only when no token on the chain has the name, so the new variable lands on the
		// given token, not on the root.
		createVariable(name, value, token);
	}

	/**
	 * sets the variable on the token itself.
	 */
	public void createVariable(String name, Object value, Token token) {
		// Never looks at the parents: creating x on a child while the root holds x leaves the
		// root's value alone and hides it from reads on that child; an x already on the child
		// itself is updated.
		updateVariable(getTokenVariableMap(token, true), name, value, token);
	}

	/**
	 * Removes only from the given token's own map, not from its parents; a missing name changes
	 * and logs nothing, and a removal logs the old value with a null new value.
	 */
	public void deleteVariable(String name, Token token) {
		TokenVariableMap map = getTokenVariableMap(token, false);
		if (map != null) {
			VariableInstance removed = map.removeVariableInstance(name);
			if (removed != null) {
				log(removed, removed.getValue(), null, token);
			}
		}
	}

	public Map<String, Object> getVariables(Token token) {
		Map<String, Object> variables = new HashMap<String, Object>();
		// Ordered root first, so a nearer token's value is put last and overwrites an ancestor's
		// value of the same name.
		List<Token> path = new ArrayList<Token>();
		for (Token t = token; t != null; t = t.getParent()) {
			path.add(0, t);
		}
		for (Token t : path) {
			TokenVariableMap map = getTokenVariableMap(t, false);
			if (map != null) {
				for (VariableInstance variableInstance : map.getVariableInstances().values()) {
					variables.put(variableInstance.getName(), variableInstance.getValue());
				}
			}
		}
		return variables;
	}

	/**
	 * The old value is read before any change so the log holds it. The existing instance is kept
	 * when it supports the new value; otherwise a new one from VariableInstance.create takes its
	 * place under the same name.
	 */
	private void updateVariable(TokenVariableMap map, String name, Object value, Token token) {
		VariableInstance variableInstance = map.getVariableInstance(name);
		Object oldValue = null;
		if (variableInstance != null) {
			oldValue = variableInstance.getValue();
			if (variableInstance.supports(value)) {
				variableInstance.setValue(value);
			} else {
				// another type of value: the instance is replaced, its label kept
				String label = variableInstance.getLabel();
				// The old instance is detached first so that the replacement can be added under
				// the same key.
				map.removeVariableInstance(name);
				variableInstance = VariableInstance.create(token, name, value);
				variableInstance.setLabel(label);
				// create receives only the token, name and value, so the process instance is set
				// here.
				variableInstance.setProcessInstance(getProcessInstance());
				map.addVariableInstance(variableInstance);
			}
		} else {
			variableInstance = VariableInstance.create(token, name, value);
			variableInstance.setProcessInstance(getProcessInstance());
			map.addVariableInstance(variableInstance);
		}
		log(variableInstance, oldValue, value, token);
	}

	/**
	 * Both values are logged as String.valueOf text, with null staying null; without a process
	 * instance or logging instance the change goes unlogged.
	 */
	private void log(VariableInstance variableInstance, Object oldValue, Object newValue, Token token) {
		ProcessInstance processInstance = getProcessInstance();
		LoggingInstance loggingInstance = processInstance != null ? processInstance.getLoggingInstance() : null;
		if (loggingInstance != null) {
			StringUpdateLog log = new StringUpdateLog(variableInstance, oldValue != null ? String.valueOf(oldValue) : null,
					newValue != null ? String.valueOf(newValue) : null);
			log.setToken(token);
			log.setDate(new Date());
			log.setClient(processInstance.getClient());
			loggingInstance.addLog(log);
		}
	}
}
