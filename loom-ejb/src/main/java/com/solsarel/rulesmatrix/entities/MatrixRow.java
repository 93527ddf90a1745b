/*
 * Persists one row of a rules matrix, holding its cells as a sorted set of MatrixVariable
 * subclasses. The mixed cell types are mapped with Hibernate's ManyToAny through the
 * LOOM_MATRIX_VARIABLE join table, where a DTYPE column names the concrete class behind each
 * VAR_ID. Cells load eagerly with the row, and every operation cascades to them. After each load,
 * postLoad forces every cell to be fetched. A unique constraint on position and matrix_id allows
 * at most one row per position within a matrix.
 */
package com.solsarel.rulesmatrix.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OrderBy;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.Hibernate;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.ManyToAny;
import org.hibernate.annotations.MetaValue;
import org.hibernate.annotations.SortNatural;

@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX_ROW", uniqueConstraints = { @UniqueConstraint(columnNames = {
		"position", "matrix_id" }) })
@XmlSeeAlso({ MatrixVariableLong.class, MatrixVariableFloat.class,
		MatrixVariableString.class, MatrixVariableBoolean.class,
		MatrixVariableIdentity.class, MatrixVariableGroup.class })
public class MatrixRow implements ClientDependency {

	private long id;

	private Matrix matrix;

	// The TreeSet orders cells by MatrixVariable.compareTo. Set a cell's positionInRow before
	// adding it, because changing it after insertion leaves the set misordered and lookups can
	// miss that cell.
	private SortedSet<MatrixVariable> variables = new TreeSet<MatrixVariable>();

	private Client client;

	// Must be distinct within a matrix, or the unique constraint rejects the flush.
	private long position;

	@Id
	@TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@XmlTransient
	public Matrix getMatrix() {
		return matrix;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	// Each MetaValue string must equal the DTYPE value stored for its class. A new MatrixVariable
	// subclass needs an entry here and in XmlSeeAlso above, or its cells cannot be loaded or
	// marshalled.
	@ManyToAny(metaColumn = @Column(name = "DTYPE"), fetch = FetchType.EAGER)
	@SortNatural
	@AnyMetaDef(idType = "long", metaType = "string", metaValues = {
			@MetaValue(targetEntity = MatrixVariableLong.class, value = "MatrixVariableLong"),
			@MetaValue(targetEntity = MatrixVariableFloat.class, value = "MatrixVariableFloat"),
			@MetaValue(targetEntity = MatrixVariableString.class, value = "MatrixVariableString"),
			@MetaValue(targetEntity = MatrixVariableBoolean.class, value = "MatrixVariableBoolean"),
			@MetaValue(targetEntity = MatrixVariableIdentity.class, value = "MatrixVariableIdentity"),
			@MetaValue(targetEntity = MatrixVariableGroup.class, value = "MatrixVariableGroup") })
	@JoinTable(name = "LOOM_MATRIX_VARIABLE", joinColumns = { @JoinColumn(name = "ROW_ID") }, inverseJoinColumns = { @JoinColumn(name = "VAR_ID") })
	@Cascade(CascadeType.ALL)
	public SortedSet<MatrixVariable> getVariables() {
		return variables;
	}

	public void setVariables(SortedSet<MatrixVariable> variables) {
		this.variables = variables;
	}

	// Not mapped. Copies the cells into a new list in the set's ascending order, so adding to or
	// removing from the list leaves the row unchanged, though the cell objects themselves are
	// shared.
	@Transient
	public List<MatrixVariable> getVariablesList() {
		List<MatrixVariable> list = new ArrayList<MatrixVariable>();
		list.addAll(variables);
		return list;
	}

	// Cells reached through ManyToAny can arrive as proxies. Hibernate.initialize fetches each
	// one, so its fields stay usable after the session closes, for example when the row is
	// marshalled to XML.
	@PostLoad
	private void postLoad() {
		for (MatrixVariable obj : variables) {
			Hibernate.initialize(obj);
		}
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

}
