/*
 * Local EJB view for listing models, fetching one model or its elements by id, and creating a
 * model.
 */
package com.solsarel.modeller.beans;

import com.solsarel.modeller.entities.Model;
import com.solsarel.modeller.entities.ModelElement;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ModellerManager
{

	List<Model> getAllModels();

	Model getModel(Long idModel);

	List<ModelElement> getModelElements(Long idModel);

	Model createModel();

}
