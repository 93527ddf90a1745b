package com.solsarel.bpm.beans;

import com.solsarel.bpm.entities.ProcessInstanceDraft;
import com.solsarel.util.webservice.WSEntity;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.ejb.Local;

/**
 * Drafts store process instance variables before an instance is started.
 */
@Local
public interface DraftManager {

	/**
	 * @param draftId
	 * @return
	 */
	WSEntity getProcessInstanceDraftVariables(Long draftId);

	/**
	 * @param draftId
	 * @return
	 */
	ProcessInstanceDraft getProcessInstanceDraftById(Long draftId);

	/**
	 * @param name
	 * @return
	 */
	List<ProcessInstanceDraft> getAllProcessInstanceDrafts(String name);

	/**
	 * @param id
	 * @return
	 */
	List<ProcessInstanceDraft> getAllProcessInstanceDrafts(Long id);

	/**
	 * @param createdValues
	 * @param variables
	 * @return
	 * @throws NumberFormatException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	ProcessInstanceDraft createProcessInstanceDraft(WSEntity createdValues, WSEntity variables)
			throws NumberFormatException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException;
}
