/*
 * Deploys a wait-state process, starts two instances and makes the second a subprocess of the
 * first. It then expects a note written on the parent to be returned when the child's inherited
 * notes are read.
 */
package com.solsarel.blog;

import static org.junit.Assert.assertEquals;

import com.solsarel.blog.beans.impl.BlogManagerImpl;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.bpm.BpmTestBase;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

public class BlogJobsTest extends BpmTestBase {

	@Test
	public void subProcessShowsTheNotesOfItsParentProcess() throws Exception {
		String name = unique("notes");
		deployAndPublish(waitStateProcess(name));
		ProcessInstance parent = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), new WSEntity());
		ProcessInstance child = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), new WSEntity());
		// The bean call opens the transaction in which the link below is made; the manager's calls
		// share it, so no commit is needed before the notes are read.
		BlogManagerImpl blogManager = bean(BlogManagerImpl.class);
		// Both instances are loaded again, because the returned objects came from earlier, already
		// committed transactions.
		InjectionHelper.entityManager.find(ProcessInstance.class, child.getId())
				.setSuperProcessInstance(InjectionHelper.entityManager.find(ProcessInstance.class, parent.getId()));

		// The note refers to the parent by the simple class name and id.
		blogManager.createBlogArticle(parent.getId(), ProcessInstance.class.getSimpleName(), parent.getId(), "offer sent");

		List<BlogArticle> notes = blogManager.getInheritedBlogArticles(ProcessInstance.class.getSimpleName(), child.getId());
		assertEquals(1, notes.size());
		assertEquals("offer sent", notes.get(0).getContent());
	}
}
