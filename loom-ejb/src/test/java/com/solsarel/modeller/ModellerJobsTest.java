/*
 * Checks that a model made by ModellerManager.createModel is stored under the default name new
 * model and has no elements when read back by its id.
 */
package com.solsarel.modeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.modeller.beans.ModellerManager;
import com.solsarel.modeller.beans.impl.ModellerManagerImpl;
import com.solsarel.modeller.entities.Model;

import org.junit.Test;

public class ModellerJobsTest extends CoreTestBase {

	@Test
	public void createdModelIsStoredWithoutElements() throws Exception {
		ModellerManager modellerManager = bean(ModellerManagerImpl.class);
		// The model is read back through the manager by id instead of checking the returned object
		// directly.
		Model model = modellerManager.createModel();

		assertEquals("new model", modellerManager.getModel(model.getId()).getName());
		assertTrue(modellerManager.getModelElements(model.getId()).isEmpty());
	}
}
