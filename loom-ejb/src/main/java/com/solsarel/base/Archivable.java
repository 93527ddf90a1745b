package com.solsarel.base;

/**
 * This is a wrapper interface, for every object, that it can be archived. Archived Objects implementing this interface, can be archived.
 * 
 * 
 */
public interface Archivable extends Versionable {

	/** the constant identifying the entities content property */
	public static final String strCONTENT_PROPERTY = "content";

	/**
	 * Getting the related archived Entity class.
	 * 
	 * @return the class the corresponding archived entity.
	 */
	Class getArchivedEquivalentClass();
}
