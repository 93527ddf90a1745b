/*
 * Persists one row of LOOM_YEARID per combination of client, year identifier and process
 * definition name, which together form its natural id. Mapping annotations sit on the getters, so
 * the persistence provider reads and writes state through these accessors rather than the fields.
 */
package org.jbpm.graph.exe;

import com.solsarel.identity.entities.Client;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.NaturalId;

@Entity
@Table(name = "LOOM_YEARID")
public class YearID {

	// identity

	private long id;

	public YearID() {

	}

	/**
	 * Ids are drawn from the tim_sequence row keyed "id". An allocationSize of 50 reserves blocks
	 * of 50 values, so stored ids can show gaps.
	 */
	@Id
	@Column(name = "ID_")
	@TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// relations
	private Client client;

	/**
	 * The client is fetched lazily and skipped by JSON and XML binding, so serializing never
	 * touches the unloaded association.
	 */
	@NaturalId
	@JsonIgnore
	@XmlTransient
	@JoinColumn(name = "CLIENT_ID_")
	@ManyToOne(fetch = FetchType.LAZY)
	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	private String yearID;

	/**
	 * Part of the natural id; together with client and process name it must be unique.
	 */
	@NaturalId
	@Column(name = "YEARID")
	public String getYearID() {
		return yearID;
	}

	public void setYearID(String yearID) {
		this.yearID = yearID;
	}

	/**
	 * Third natural-id component.
	 */
	private String processDefinitionName;

	// Getters and Setters
	@NaturalId
	@Column(name = "PD_NAME")
	public String getProcessDefinitionName() {
		return processDefinitionName;
	}

	public void setProcessDefinitionName(String processDefinitionName) {
		this.processDefinitionName = processDefinitionName;
	}

}
