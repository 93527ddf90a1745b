package com.solsarel.bpm;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.util.InjectionHelper;
import org.junit.Test;
public class BpmDbgTmp extends BpmTestBase {
	@Test
	public void del() throws Exception {
		System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, BpmJobsTest.BpmTopicContextFactory.class.getName());
		try { bean(ProcessInstanceManagerImpl.class).deleteProcessInstance(69553L, null); } catch (Throwable t) { t.printStackTrace(System.out); }
		System.out.println("PUB " + BpmJobsTest.BpmTopicContextFactory.published);
		InjectionHelper.entityManager.getTransaction().setRollbackOnly();
	}
}
