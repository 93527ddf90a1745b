package com.solsarel.i18n;

import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.i18n.beans.impl.TranslationManagerImpl;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.util.InjectionHelper;

import java.util.Locale;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.junit.Test;

/**
 * Job 12: a new language gets translations for the definition and its parts (TranslationManager).
 */
public class TranslationManagerTest extends CoreTestBase {

	@Test
	public void aNewLanguageIsAddedToTheDefinitionAndItsParts() throws Exception {
		TranslationManagerImpl translationManager = bean(TranslationManagerImpl.class);
		ProcessDefinition pd = new JpdlProcessArchive(("<process-definition name='" + unique("i18n") + "'>"
				+ "<swimlane name='clerk'/><start-state name='start'><transition to='review'/></start-state>"
				+ "<task-node name='review'><task name='approve' swimlane='clerk'/><transition to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>").getBytes("UTF-8")).parseProcessDefinition();
		pd.setVersion(1);
		InjectionHelper.entityManager.persist(pd);
		InjectionHelper.entityManager.flush();

		translationManager.createLanguage(pd.getId(), "fr");
		boolean french = false;
		for (Translation translation : pd.getTranslations()) {
			french |= Locale.FRENCH.getLanguage().equals(translation.getLocale().getLanguage());
		}
		assertTrue(french);
	}
}
