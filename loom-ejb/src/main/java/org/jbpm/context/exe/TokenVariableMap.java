/*
 * Holds one token's variables as a name-keyed map of VariableInstance, persisted in
 * LOOM_TOKENVARIABLEMAP with join columns to its token and its ContextInstance. The variables are
 * mapped from their tokenVariableMap side with every operation cascaded and are keyed by their
 * name property. ContextInstance finds the map for a token and adds or removes instances only
 * through it.
 */
package org.jbpm.context.exe;

import com.solsarel.base.LoomSerializableImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.graph.exe.Token;

/**
 * the variables of one token.
 */
@Entity
@Table(name = "LOOM_TOKENVARIABLEMAP")
public class TokenVariableMap extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	private Token token;

	private ContextInstance contextInstance;

	/**
	 * Keys are variable names, so a name holds at most one instance, and adding another under that
	 * name replaces the previous entry.
	 */
	private Map<String, VariableInstance> variableInstances = new HashMap<String, VariableInstance>();

	public TokenVariableMap() {
	}

	/**
	 * Does not add itself to the context instance's list; the caller does that, as
	 * ContextInstance.getTokenVariableMap shows.
	 */
	public TokenVariableMap(Token tokenGot, ContextInstance contextInstanceGot) {
		token = tokenGot;
		contextInstance = contextInstanceGot;
	}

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
	@JoinColumn(name = "CONTEXTINSTANCE_")
	@XmlTransient
	public ContextInstance getContextInstance() {
		return contextInstance;
	}

	public void setContextInstance(ContextInstance contextInstance) {
		this.contextInstance = contextInstance;
	}

	@OneToMany(mappedBy = "tokenVariableMap", cascade = CascadeType.ALL)
	@MapKey(name = "name")
	@XmlTransient
	public Map<String, VariableInstance> getVariableInstances() {
		return variableInstances;
	}

	public void setVariableInstances(Map<String, VariableInstance> variableInstances) {
		this.variableInstances = variableInstances;
	}

	public VariableInstance getVariableInstance(String name) {
		return variableInstances.get(name);
	}

	/**
	 * Sets both sides of the link: the map entry and the instance's back reference, which is the
	 * owning side of the mapping. The key is the name the instance has at this moment.
	 */
	public void addVariableInstance(VariableInstance variableInstance) {
		variableInstances.put(variableInstance.getName(), variableInstance);
		variableInstance.setTokenVariableMap(this);
	}

	/**
	 * Returns null and changes nothing when the name is absent.
	 */
	public VariableInstance removeVariableInstance(String name) {
		VariableInstance removed = variableInstances.remove(name);
		if (removed != null) {
			// the row stays for the logs that refer to it (deleted with its process instance)
			removed.setTokenVariableMap(null);
		}
		return removed;
	}
}
