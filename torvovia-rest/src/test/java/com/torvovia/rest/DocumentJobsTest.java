/*
 * Exercises DocumentController's folder operations for a process instance, addressed by the type
 * string ProcessInstance and the instance id, plus the temporary folder lifecycle. The subfolder
 * test creates contracts under the instance's folder, renames it to offers and deletes it,
 * re-reading the folder tree after each step because every call runs in a new transaction.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovia.rest.dto.FolderDTO;
import com.torvovia.rest.vm.CreateSubFolderVM;
import com.torvovia.rest.vm.UpdateDMSEntity;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

public class DocumentJobsTest extends JobsTestBase {

	@Test
	public void subFolderOfAnInstanceIsCreatedRenamedAndRemoved() throws Exception {
		ProcessInstance pi = startTaskProcess();
		FolderDTO folder = instanceFolder(pi);
		CreateSubFolderVM vm = new CreateSubFolderVM();
		vm.setParentFolderId(folder.getId());
		vm.setName("contracts");

		call(DocumentController.class).createSubFolder("ProcessInstance", pi.getId(), vm);
		FolderDTO sub = sub(instanceFolder(pi), "contracts");

		UpdateDMSEntity rename = new UpdateDMSEntity();
		rename.setName("offers");
		// A rename keeps the folder's id, which the lookup by the new name confirms.
		call(DocumentController.class).udateFolder("ProcessInstance", pi.getId(), sub.getId(), rename);
		assertEquals(sub.getId(), sub(instanceFolder(pi), "offers").getId());

		call(DocumentController.class).deleteFolder("ProcessInstance", pi.getId(), sub.getId());
		assertTrue(sub(instanceFolder(pi), "offers") == null);
	}

	/** The instance's folder, below the tree's unsaved "Root". */
	private FolderDTO instanceFolder(ProcessInstance pi) throws Exception {
		return call(DocumentController.class).getRootFolder("ProcessInstance", pi.getId()).getFolders().get(0);
	}

	private static FolderDTO sub(FolderDTO folder, String name) {
		// Returns null both when the folder has no child list and when no child has the name; the
		// deletion check relies on that.
		return folder.getFolders() == null ? null : folder.getFolders().stream().filter(f -> name.equals(f.getName())).findFirst().orElse(null);
	}

	@Test
	public void temporaryFolderIsCreatedAndRemoved() throws Exception {
		FolderDTO tmp = call(DocumentController.class).createTmpFolder();
		assertTrue(tmp.getId() > 0);

		call(DocumentController.class).removeTmpFolder(tmp.getId());
		// end() commits the removal and the next call opens a new transaction, so the entity
		// manager lookup sees the committed state and a null means the row is gone.
		end();
		call(AccountController.class);
		assertTrue(com.solsarel.util.InjectionHelper.entityManager.find(com.solsarel.base.entities.Folder.class, tmp.getId()) == null);
	}
}
