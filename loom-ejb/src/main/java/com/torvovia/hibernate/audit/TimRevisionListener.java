package com.torvovia.hibernate.audit;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;

import java.util.Calendar;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.hibernate.envers.RevisionListener;

/**
 * Implementation of the {@link org.hibernate.envers.RevisionListener RevisionListener} interface used for
 * hibernate auditing (History of Entities). Sets the modification time stamp and the current user on each
 * new revision.
 */
public class TimRevisionListener implements RevisionListener
{
    /**
     * Envers calls this once per new revision, before the revision entity is persisted, so both
     * fields set here are stored with that revision.
     */
    @Override
    public void newRevision( Object defRevEntity ) {
        TimRevisionEntity revisionEntity_ = (TimRevisionEntity)defRevEntity;

        revisionEntity_.setLastModificationTimeStamp( Calendar.getInstance() );

        // JNDI lookup of the identity manager to get the current user:
        try {
            // The bean name is built from a fixed prefix plus the suffix mapped to
            // "IdentityManager"; on a lookup failure the revision is still written, only without a
            // user.
            IdentityManager identityManager = (IdentityManager)new InitialContext().lookup(
                    "java:app/loom-ejb/IdentityManagerImpl" + JNDIHelper.beanJndiMap.get( "IdentityManager" ) );
            User user = identityManager.getCurrentUser();
            // a caller not stored as user (run-as or bootstrap) leaves the revision without one
            if( user != null && user.getId() != null ) {
                revisionEntity_.setLastModificationUser( user );
            }
        }
        catch( NamingException ne_ ) {
            ne_.printStackTrace();
        }
    }
}
