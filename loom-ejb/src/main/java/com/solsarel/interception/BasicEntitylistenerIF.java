package com.solsarel.interception;

import javax.ejb.Local;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

/**
 * Jede von diesem Listener erhaltene Methode dient dem Zwecktmanipulieren.
 */
@Local
public interface BasicEntitylistenerIF {

    /**
     * Ergaenzt entityGot beim Speichern um einen Zeitstempel.
     *
     * @param entityGot
     *            Entity.
     */
    @PrePersist
    public void updateMetaData(Object entityGot) throws SecurityException;

    /**
     * Called after an entity is loaded from the database or refreshed.
     */
    @PostLoad
    public void onLoad(Object entityGot) throws SecurityException;

    /**
     * Called before the entity manager removes the entity.
     */
    @PreRemove
    public void onRemove(Object entityGot) throws SecurityException;

    /**
     * Called before changes to the entity are written to the database.
     */
    @PreUpdate
    public void onFlushDirty(Object entityGot) throws SecurityException;
}
