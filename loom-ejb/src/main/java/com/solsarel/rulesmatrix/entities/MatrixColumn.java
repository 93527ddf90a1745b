/*
 * Persists one named column of a rules matrix as a JPA entity that is also a JAXB root element.
 * The column links lazily to its owning Matrix and to a Client, stores its MatrixColumnType by
 * name, and carries a wildcard flag. The matrix link is left out of XML, so marshalling a column
 * never walks back into its matrix.
 */
package com.solsarel.rulesmatrix.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX_COLUMN")
public class MatrixColumn implements ClientDependency {

	private long id;

	private String name;

	private Matrix matrix;

	private MatrixColumnType type;

	private Client client;

	private boolean wildcardEnabled;

	public MatrixColumn() {
	}

	/**
	 * Only this constructor turns wildcards on; the no-argument constructor leaves the flag false.
	 * Type, matrix and client stay null until they are set.
	 */
	public MatrixColumn(String name) {
		super();
		setName(name);
		setWildcardEnabled(true);
	}

	/**
	 * Ids come from the tim_sequence row keyed "id", and allocationSize 50 lets the provider hand
	 * out 50 ids per table read. MatrixRow and MatrixVariable declare the same generator, so they
	 * draw from the same counter row.
	 */
	@Id
	@TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@XmlTransient
	public Matrix getMatrix() {
		return matrix;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	/**
	 * Stored as the constant's name, for example "RESULT_LONG", so renaming a constant leaves
	 * existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	public MatrixColumnType getType() {
		return type;
	}

	public void setType(MatrixColumnType type) {
		this.type = type;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public boolean isWildcardEnabled() {
		return wildcardEnabled;
	}

	public void setWildcardEnabled(boolean wildcardEnabled) {
		this.wildcardEnabled = wildcardEnabled;
	}

}
