package com.solsarel.i18n.beans;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.dms.entities.Document;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.i18n.pojo.TranslationWrapper;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.Local;
import javax.servlet.http.HttpServletResponse;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * Local EJB view for managing translations of process definitions and their elements, and for
 * rendering translated output.
 */
@Local
public interface TranslationManager {
	public List<TranslationWrapper> getAll(long id);
	/**
	 * Returns the updated wrapper list for the definition after adding the given locale.
	 */
	public List<TranslationWrapper>  createLanguage(long id,String locale);
	public void createDefaultLanguages();
	public List<TranslationWrapper>  createDefaultLang(long id);
	public void removeLanguage(long id,String locale);
	/**
	 * Writes the translated diagram straight to the servlet response, so the caller must not
	 * commit the response first.
	 */
	public void translateSvg(Document<?> src,long definitionId,HttpServletResponse resp);
	public void inheritLanguages(ProcessDefinition pd);
	/**
	 * Copies languages from the given version of the definition rather than from the latest one.
	 */
	public void inheritLanguagesFromVersion(ProcessDefinition pd, int version);
	public List<Translation> getAllTranslationsByEntity(BasicEntityImpl entity);
	
	/**
	 * returns the map
	 * 
	 * key : language locale
	 * 
	 * value : translation entity pertaining  to that locale
	 * @param entity
	 * @return
	 */
	public Map<Locale, Translation> getAllTranslationsLocaleMapByEntity(BasicEntityImpl entity);

    /**
     * Создает все недостающие переводы для всех языковых версий, поддерживаемых в системе.
     * @param id идентификатор ProcessDefinition
     */
    void createMissingTranslations(long id);

    /**
     * Метод получения перевода для заданных параметров
     *
     * @param className nameProcess
     * @param key itemName
     * @param localeStr ISO 639-1 code, like en, ru, fr ...
     *
     * @return String   возвращает переведенное имя задачи
     */
    public String getFrontEndTranslation(String className,String localeStr,String key);
    /**
     * Returns a map keyed like the input variables, with values translated for the given locale.
     */
    public  Map<String,String> getTranslatedVariablesMap(Map<String,String> variables,Locale locale);


    public WSEntity getTranslatedProcessVariablesByName(Long processInstanceId, String separatedVariableNames, String sourceLanguage, String targetLanguage);

}
