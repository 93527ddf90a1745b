/*
 * Persists a rules matrix that belongs to a client and is owned by a group, with its columns and
 * rows as child entities. Columns and rows point back through their matrix property, and every
 * persistence operation on the matrix cascades to them.
 */
package com.solsarel.rulesmatrix.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Rules matrix (decision table) of a client, owned by a group: typed columns and ordered rows.
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_MATRIX")
public class Matrix implements ClientDependency {

	/**
	 * Primitive, so it reads 0 until the provider assigns an id on persist.
	 */
	private long id;

	private String name;

	private Group owner;

	private Client client;

	/**
	 * Inverse side of MatrixColumn.matrix: a column added here is stored with this matrix only if
	 * its own matrix property is set as well. Columns load eagerly together with the matrix.
	 */
	private List<MatrixColumn> columns = new ArrayList<MatrixColumn>();

	/**
	 * Also an inverse side; rows load lazily, sorted by position, and are removed with the matrix
	 * because of cascade ALL.
	 */
	private List<MatrixRow> rows = new ArrayList<MatrixRow>();

	public Matrix() {
	}

	/**
	 * Sets only the name; the id, owner, client, columns and rows keep their defaults.
	 */
	public Matrix(String name) {
		super();
		setName(name);
	}

	/**
	 * Ids come from the tim_sequence row keyed 'id' and are reserved in blocks of 50, so the ids
	 * of successive matrices can jump and leave gaps.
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
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Group getOwner() {
		return owner;
	}

	public void setOwner(Group owner) {
		this.owner = owner;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	/**
	 * Column order is creation order; a row's variables follow it by positionInRow.
	 */
	@OneToMany(mappedBy = "matrix", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@OrderBy("id ASC")
	public List<MatrixColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<MatrixColumn> columns) {
		this.columns = columns;
	}

	/**
	 * Rows are loaded on demand and left out of XML; getFilteredRows hands them out.
	 */
	@OneToMany(mappedBy = "matrix", cascade = CascadeType.ALL)
	@OrderBy("position ASC")
	@XmlTransient
	public List<MatrixRow> getRows() {
		return rows;
	}

	public void setRows(List<MatrixRow> rows) {
		this.rows = rows;
	}

}
