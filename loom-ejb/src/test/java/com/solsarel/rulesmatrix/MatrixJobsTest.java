/*
 * Checks that a rules matrix lookup prefers an exact row to a wildcard row. A matrix owned by a
 * new group is given a country column and a discount result column. It gets a row for DE and a
 * catch-all row, and the lookup for country DE must return the DE row's id.
 */
package com.solsarel.rulesmatrix;

import static org.junit.Assert.assertEquals;

import com.solsarel.CoreTestBase;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.rulesmatrix.beans.impl.MatrixManagerImpl;
import com.solsarel.rulesmatrix.entities.Matrix;
import com.solsarel.rulesmatrix.entities.MatrixRow;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class MatrixJobsTest extends CoreTestBase {

	@Test
	public void exactRowBeatsWildcardRow() throws Exception {
		MatrixManagerImpl matrixManager = bean(MatrixManagerImpl.class);
		// The owning group belongs to no client, and it is persisted directly rather than through
		// a manager.
		Group owner = EntityHelper.createBasicEntity(Group.class, unique("rules"), (Client) null, null,
				LogFactory.getLog(getClass()));
		InjectionHelper.entityManager.persist(owner);
		String name = unique("discounts");

		// Column names and column types are each joined by ~%~: country is a STRING input, and
		// discount is a RESULT_STRING output.
		Matrix matrix = matrixManager.createMatrix(owner.getId(), name, "country~%~discount", "STRING~%~RESULT_STRING", "");
		MatrixRow exact = matrixManager.createRow(matrix.getId(), "DE~%~10", 0);
		// each SOAP call is a transaction of its own
		InjectionHelper.entityManager.flush();
		// A * in the country column matches any country, and this row's discount is 0.
		matrixManager.createRow(matrix.getId(), "*~%~0", 0);

		// Lookup values pair a column name and its value with ~§~. Both rows match DE, and the
		// exact one must rank higher.
		assertEquals(exact.getId(), matrixManager.findMaxMatchRatingRowId(name, "country~§~DE", ""));
	}
}
