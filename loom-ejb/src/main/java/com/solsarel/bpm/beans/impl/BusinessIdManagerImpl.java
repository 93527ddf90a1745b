package com.solsarel.bpm.beans.impl;

import com.solsarel.base.entities.GeneratorEntry;
import com.solsarel.bpm.beans.BusinessIdManager;
import com.solsarel.identity.beans.IdentityManager;

import java.util.Calendar;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

/**
 * Bean is used to manage the Generator entries to create the ids for the
 * ProcessDefinitions and ProcessInstances.
 *
 *
 */
@Stateless
public class BusinessIdManagerImpl implements BusinessIdManager {

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @EJB
    private IdentityManager identityManager;

    /**
     *
     * {@inheritDoc}
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long inc(long entryId) {
        // Returns the incremented value, or 0 when the entry already carries a PESSIMISTIC_WRITE
        // lock in this persistence context; in that case no increment happens. REQUIRES_NEW
        // commits the increment in its own transaction, independent of the caller's.
        long res = 0;
        GeneratorEntry entry;
        boolean doInc = false;

        // A plain read first; the lock is only taken inside the synchronized block, after the lock
        // mode check.
        entry = entityManager.find(GeneratorEntry.class, entryId);

        synchronized (this) {
            //PESSIMISTIC_WRITE could here cause deadlock caused by find call before
            LockModeType lockMode = entityManager.getLockMode(entry);
            if (lockMode != LockModeType.PESSIMISTIC_WRITE) {// check for read lock to escalate to write lock by finding again
                doInc = true;
                // Set Lock as soon as possible
                entry = entityManager.find(GeneratorEntry.class, entry.getId(), LockModeType.PESSIMISTIC_WRITE);
                // Refresh so the increment starts from the stored value, not from the copy loaded
                // by the first find.
                entityManager.refresh(entry);
            }
            if (doInc) {
                entry.inc();
                res = entry.getValue();
            }
        }
        return res;

    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long createGeneratorEntry(String counterName, Integer year, Integer startingValue) {
        // Returns the value stored in the new entry, or 0 when persist throws.
        long res = 0;
        int cYear = Calendar.getInstance().get(Calendar.YEAR);
        GeneratorEntry ge = new GeneratorEntry();
        ge.setCounterName(counterName);
        ge.setYear(year);

        ge.setClient(identityManager.getCurrentClient());

        // Only an entry for the current calendar year starts at startingValue; any other year
        // starts at 1 and startingValue is ignored.
        if (year == cYear) {
            // we are working with the starting value set in the def
            ge.setValue(startingValue);
        } else {
            // we are working with the default starting value
            ge.setValue(1);
        }
        try {
            entityManager.persist(ge);
            res = ge.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
