package com.solsarel.base;

/**
 * This is a wrapper interface for an archived object. One could archive an object by call the setArchive method for the {@link com.solsarel.base.Archivable}
 * object.
 *
 */
public interface Archived extends Versionable {
    /** the constant identifying the entities content property */
    String strCONTENT_PROPERTY = "content";

    /**
     * getting the equivalent entity class, which was archived.
     * 
     * @return the class of the entity which was archived.
     */
    Class getArchivableEquivalentClass();

    /**
     * Getting the current version of the archived object. By default, this method will return the currently related object in the dataBase !!! Thus the
     * returned entity could be != to this Entity Note: The version related to this object should be >0 and come with the same ID.
     * 
     * @return the archivable class of the corresponding archived entity which shold implement the current version of this entity.
     */
    Archivable getCurrentVersion();
}
