/*
 * Tests TranslationManagerImpl: adding a language to a process definition, then translating
 * selected process variables from German to English through the machine-translation provider named
 * in the settings.
 */
package com.solsarel.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.BpmJobsTestBase;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.i18n.beans.impl.TranslationManagerImpl;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.util.Locale;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.junit.Test;

/**
 * A new language gets translations for the definition and its parts (TranslationManager); process
 * variables are translated by the machine-translation provider of the settings (the glossary stand-in).
 */
public class TranslationManagerTest extends BpmJobsTestBase {

	@Test
	public void aNewLanguageIsAddedToTheDefinitionAndItsParts() throws Exception {
		TranslationManagerImpl translationManager = bean(TranslationManagerImpl.class);
		// The definition is parsed from jPDL and persisted directly rather than deployed. It
		// contains a swimlane, a task node and a task, so the new language has more parts than the
		// definition alone.
		ProcessDefinition pd = new JpdlProcessArchive(("<process-definition name='" + unique("i18n") + "'>"
				+ "<swimlane name='clerk'/><start-state name='start'><transition to='review'/></start-state>"
				+ "<task-node name='review'><task name='approve' swimlane='clerk'/><transition to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>").getBytes("UTF-8")).parseProcessDefinition();
		// The version is set before the persist, and the flush gives the definition an id that
		// createLanguage can look it up by.
		pd.setVersion(1);
		InjectionHelper.entityManager.persist(pd);
		InjectionHelper.entityManager.flush();

		translationManager.createLanguage(pd.getId(), "fr");
		boolean french = false;
		// Reads the translations from the same definition object. At least one of them must have
		// French as its language.
		for (Translation translation : pd.getTranslations()) {
			french |= Locale.FRENCH.getLanguage().equals(translation.getLocale().getLanguage());
		}
		assertTrue(french);
	}

	@Test
	public void processVariablesAreMachineTranslated() throws Exception {
		deployAndPublish(taskProcess("bpm-task"));
		WSEntity variables = new WSEntity();
		variables.addPropertie("document", "Rechnung");
		variables.addPropertie("customer", "ACME");
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("bpm-task", new WSEntity(), variables);
		commit();

		// Only the variables named in the comma-separated list are translated, from "de" to "en".
		// "Rechnung" is expected to come back as "invoice", while "ACME" is expected unchanged.
		WSEntity translated = bean(TranslationManagerImpl.class).getTranslatedProcessVariablesByName(pi.getId(), "document,customer", "de", "en");
		assertEquals("invoice", translated.getPropertyStringValue("document"));
		assertEquals("ACME", translated.getPropertyStringValue("customer"));
	}
}
