/*
 * Declares the accessors an entity exposes for translation, restating BasicEntity's id and name
 * and adding a description and translation lookups.
 */
package com.solsarel.i18n;

import com.solsarel.base.BasicEntity;
import com.solsarel.i18n.entities.Translation;

import java.util.List;

public interface Translatable extends BasicEntity {

	@Override
	Long getId();

	List<Translation> getDefaultTranslations();

	List<Translation> getTranslations();
	
	Translation getTranslation();

	@Override
	String getName();
	
	String getDescription();
	
}
