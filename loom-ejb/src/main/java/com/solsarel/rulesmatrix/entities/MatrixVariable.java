package com.solsarel.rulesmatrix.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.TableGenerator;

/**
 * Base of all cell values; each subclass maps to its own table and shares the id generator.
 */
@MappedSuperclass
public abstract class MatrixVariable implements Comparable<MatrixVariable>,
		ClientDependency {

	private long id;

	private MatrixColumnType type;

	private Client client;

	private long positionInRow;

	@Id
	@TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Enumerated(EnumType.STRING)
	public MatrixColumnType getType() {
		return type;
	}

	public void setType(MatrixColumnType type) {
		this.type = type;
	}

	/**
	 * When both positions are 0 the id decides order, and distinct unsaved variables (id 0) are
	 * ordered by identity so none is dropped. Otherwise position alone decides, so two
	 * variables with the same non-zero position compare equal and a TreeSet keeps only one of
	 * them.
	 */
	@Override
	public int compareTo(MatrixVariable o) {
		int res = 0;
		if (positionInRow == 0 && o.getPositionInRow() == 0) {
			res = Long.valueOf(id).compareTo(o.getId());
			if (res == 0 && id == 0 && this != o) {
				res = Integer.valueOf(System.identityHashCode(this))
						.compareTo(System.identityHashCode(o));
			}
		} else {
			res = Long.valueOf(positionInRow)
					.compareTo(o.getPositionInRow());
		}
		return res;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	@Column(name = "positionInRow")
	public long getPositionInRow() {
		return positionInRow;
	}

	public void setPositionInRow(long position) {
		this.positionInRow = position;
	}

	/**
	 * Text form of the cell value for display and comparison.
	 */
	public abstract String strValue();

}
