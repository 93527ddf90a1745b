/*
 * Receives raw event notifications from the server, turns them into SaEvent objects and delivers
 * them to registered SaEventListener instances, optionally filtered by event number. fireEvent
 * handles two kinds of text: code 1 texts record changed field names per sysRowId in fieldChanges,
 * and code 0 "transaction <id>" texts fetch the event from the server, attach any recorded field
 * names and fire it. Events fetched this way are queued with a timestamp whenever a listener is
 * registered, and a daemon Handler thread asks the server to remove each one about two seconds
 * later, while a second daemon thread discards field-change records older than twenty seconds. The
 * single instance is built by the first getInstance call, which needs non-null properties.
 */
package com.sydador.connector.rmi;

import com.sydador.event.SaEventImpl;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaEvent;
import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaEventListener;
import com.sydador.rmi.SaRMIEventFilter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * Singleton class to receive remote events and to inform connected listeners.
 */
public final class SaRMIEventHandler
{

    private final static Logger LOGGER = Logger.getLogger( SaRMIEventHandler.class );

    /**
     * The Handler thread wakes every 100 ms and removes each queued event once it has waited more
     * than 2000 ms, so removal happens roughly 2.0 to 2.1 seconds after queueing.
     */
    private static final int HANDLER_SCHEDULE = 100;
    private static final int HANDLER_DELAY = 2000;

    /**
     * ChangeJanitor wakes every 10000 ms and drops records created more than 20000 ms earlier; a
     * record created at time T survives until the first pass after T+20000, so 20 to about 30
     * seconds, unless fireEvent consumes it first.
     */
    private static final int CHANGES_SCHEDULE = 10000;
    private static final int CHANGES_DELAY = 20000;
    
    /**
     * props is static so that getInstance(sysApplication) can build the instance from properties
     * already passed to the constructor.
     */
    private static SaRMIEventHandler instance = null;
    private static Properties props;

    /**
     * fireEvent iterates this Vector while holding this object's lock, as registerListener and
     * removeListener do when changing it.
     */
    private Vector<SaEventListener> listeners = new Vector<SaEventListener>();
    private Thread handler = null;
    private Thread changes = null;
    /**
     * Events delivered to listeners, in offer order, each with the time it was queued; drained
     * from the head by Handler and pruned by removeEvent.
     */
    private ConcurrentLinkedQueue<StoreEvent> removeQueue = new ConcurrentLinkedQueue<StoreEvent>();
    
    private final SaRMISystemApplication sysAppl;
    
    /**
     * Field names reported for one sysRowId through code 1 texts, kept until a matching code 0
     * event carries them or ChangeJanitor drops them.
     */
    private class FieldChanges
    {
        /**
         * Set once at creation; adding more field names does not refresh it, so the age
         * ChangeJanitor checks counts from the first reported field.
         */
        private final long timeStamp;
        
        private ArrayList<String> fieldnames;
        

        /**
         * C-tor with updated fieldname.
         * 
         * @param fieldName The fieldname
         */
        public FieldChanges( String fieldName)
        {
            this.timeStamp = System.currentTimeMillis();
            fieldnames = new ArrayList<String>();
            fieldnames.add( fieldName );
        }
        
        
        /**
         * @return Timestamp
         */
        public long getTimeStamp()
        {
            return this.timeStamp;
        }
        
        
        /**
         * Adds a new fieldname to the list.
         * 
         * @param fieldName The fieldname
         */
        public void setFieldName( String fieldName )
        {
            // Duplicates are kept: a field reported twice is listed twice.
            fieldnames.add( fieldName );
        }
        
        
        /**
         * @return The updated fieldnames
         */
        public String[] getFieldNames()
        {
            return this.fieldnames.toArray( new String[this.fieldnames.size()] );
        }
        
    }
    
    /**
     * Keyed by sysRowId; written and consumed by fireEvent and expired by ChangeJanitor on its own
     * thread.
     */
    private ConcurrentHashMap<String, FieldChanges>  fieldChanges = new ConcurrentHashMap<String, FieldChanges>();
    
    
    private class ChangeJanitor implements Runnable
    {
        
        @Override
        public void run()
        {
            // An interrupt, as sent by finalize, ends the loop and the thread.
            try 
            {
                while (true)
                {
                    Thread.sleep( CHANGES_SCHEDULE );
                    if( fieldChanges.size() > 0 )
                    {
                        // Keys are copied first so entries can be removed while walking the
                        // snapshot.
                        ArrayList<String> sysRowIds = new ArrayList<String>();
                        sysRowIds.addAll( fieldChanges.keySet() );
                        for( String sysRowId : sysRowIds )
                        {
                            FieldChanges entry = fieldChanges.get( sysRowId );
                            // The null check covers a record that fireEvent removed after the
                            // snapshot was taken.
                            if( entry != null && entry.getTimeStamp() + CHANGES_DELAY < System.currentTimeMillis() )
                            {
                                fieldChanges.remove( sysRowId );
                            }
                        }
                    }
                }
            } 
            catch( InterruptedException e )
            {
                
            }
        }
        
    }
    
    /**
     * Pairs an event with the time it was queued, so Handler can tell when it is old enough to
     * remove.
     */
    private class StoreEvent
    {
        private final long timeStamp;
        private final SaEvent event;

        /**
         * C-tor with event.
         * 
         * @param storeevent The store event with timestamp
         */
        public StoreEvent( SaEvent storeevent )
        {
            this.event = storeevent;
            this.timeStamp = System.currentTimeMillis();
        }

        /**
         * @return The timestamp
         */
        public long getTimeStamp()
        {
            return this.timeStamp;
        }
        
        /**
         * @return The Event
         */
        public SaEvent getEvent()
        {
            return this.event;
        }
    }

    /**
     * Handler runnable. Every HANDLER_SCHEDULE ms removes the stored events older than HANDLER_DELAY ms.
     */
    private class Handler implements Runnable
    {

        @Override
        public void run()
        {
            try {
                while (true)
                {
                    Thread.sleep( HANDLER_SCHEDULE );
                    StoreEvent sEvent = removeQueue.peek();
                    // The scan stops at the first entry not yet older than HANDLER_DELAY; entries
                    // behind it wait for a later pass.
                    while (sEvent != null && sEvent.getTimeStamp() + HANDLER_DELAY < System.currentTimeMillis())
                    {
                        try
                        {
                            // A failed server removal is only logged, and the entry is still
                            // polled below, so Handler does not try it again.
                            internalRemoveEvent( sEvent.getEvent() );
                        }
                        catch( SaSystemException e )
                        {
                            LOGGER.error( "Error remove event.", e );
                        }
                        removeQueue.poll();
                        sEvent = removeQueue.peek();
                    }
                }
            } catch( InterruptedException e )
            {
                
            }
        }
    }

    /**
     * Removes the event from the Sydador system.
     * 
     * @param event The sydador event.
     * 
     * @return true if successful
     * @throws SaSystemException in case of disruptions.
     */
    private boolean internalRemoveEvent( SaEvent event ) throws SaSystemException
    {
        // Events numbered 1 are never sent to the server; the method reports false for them.
        if (event.getEventNumber() == 1) {
            return false;
        }
        
        boolean deleted = false;
        try
        {
            // Any exception from the server call, checked or not, is logged with the transaction
            // id and rethrown wrapped in SaSystemException.
            deleted = sysAppl.getSaSystemCommand().removeEvent( event );
        }
        catch( Exception e )
        {
            deleted = false;
            LOGGER.error( " Failed to remove the Event" + event.getTransactionId() );
            throw new SaSystemException( " Failed to remove the Events ID ", e );
        }
        return deleted;
    }

    /**
     * C-tor with properties.
     * 
     * @param properties The properties.
     * @throws SaSystemException 
     */
    private SaRMIEventHandler( Properties properties, SaRMISystemApplication sysApplication ) throws SaSystemException
    {
        // Null properties are rejected before any state is set, so calling
        // getInstance(sysApplication) before properties were ever supplied fails here.
        if (properties == null) throw new SaSystemException("Properties not set.");
        try {
            this.sysAppl=sysApplication;
            props = properties;
            handler = new Thread( new Handler() );
            // Both workers are daemon threads, so they do not keep the JVM running; otherwise they
            // stop only when interrupted, which finalize does.
            handler.setDaemon( true );
            handler.start();
            changes = new Thread( new ChangeJanitor() );
            changes.setDaemon( true );
            changes.start();
        }
        catch( Exception e )
        {
            // Only the message of the original exception is kept, not its cause.
            throw new SaSystemException( e.getMessage() );
        }
    }

    /**
     * Creates a new instance of the event handler and initializes with properties.
 * @throws SaSystemException 
     */
    public static synchronized SaRMIEventHandler getInstance( Properties properties, SaRMISystemApplication sysApplication ) throws SaSystemException
    {
        // The first successful call fixes the instance; later calls return it and ignore their
        // properties and sysApplication arguments.
        if( instance == null )
        {
            instance = new SaRMIEventHandler( properties, sysApplication );
        }
        return instance;
    }

    /**
     * Returns the existing instance of the event handler
     * @throws SaSystemException 
     */
    public static synchronized SaRMIEventHandler getInstance( SaRMISystemApplication sysApplication ) throws SaSystemException
    {
        // Delegates with the static props, which are still null unless an earlier construction got
        // past the properties check, in which case the constructor throws.
        if( instance == null ) getInstance( props, sysApplication);
        return instance;
    }

    /**
     * Registers a new listener to interface.
     * Registers the listener also at the server.
     * 
     * @param listener The client provide his listener.
     */
    public synchronized void registerListener( SaEventListener listener, int logintoken )
    {
        // Null listeners and listeners already registered, compared by equals, are ignored.
        if( listener != null && !listeners.contains( listener ) )
        {
            SaEventFilter filter = listener.getEventFilter();
            int filterNumber = -1;

            if( filter != null )
            {
                try
                {
                	// The filter receives the login token before it is registered with the server,
                	// and the filter number the server returns is written back into it; the cast
                	// requires the filter to be an SaRMIEventFilter.
                	filter.setLoginToken(logintoken);
                    filterNumber = sysAppl.setEventFilter( filter );
                    ((SaRMIEventFilter) filter).setFilterNumber( filterNumber );
                }
                catch( RemoteException e )
                {
                    LOGGER.error( "Can't assign the event filter. ", e );
                }

                // On a RemoteException or a negative server result the failure is only logged; the
                // listener is still registered below.
                if( filterNumber < 0 )
                {
                    LOGGER.error( "Can't set the filter." );
                }
            }

            this.listeners.add( listener );

            // Starting from an empty Vector means a failed fetch replays nothing.
            Vector<SaEvent> events = new Vector<SaEvent>();
            // send all events stored on server side
            try {
				events = sysAppl.getSaSystemCommand().getAllEvents();
			} catch (RemoteException e) {
				LOGGER.error("Error getting events.",e);
			}

            // Stored server events are replayed to the new listener: all of them without a filter,
            // otherwise only those whose event number equals the filter number.
            if (filter == null)
            {
                for (SaEvent event : events)
                {
                    listener.fireEvent( event );
                    // Replayed events are queued for timed removal only when this is the sole
                    // listener, so the first registration schedules them and later ones do not
                    // queue them again.
                    if( listeners.size() == 1 ) removeQueue.offer( new StoreEvent(event) );
                }
            }
            else
            {
                for (SaEvent event : events)
                {
                    if (filter.getNumber() == event.getEventNumber())
                    {
                        listener.fireEvent( event );
                        if( listeners.size() == 1 ) removeQueue.offer( new StoreEvent(event) );
                    }
                }
            }
        }
    }

    /**
     * Removes the listener from interface.
     * Also remove from the Sydador server.
     * 
     * @param listener The eventlistener.
     */
    public synchronized void removeListener( SaEventListener listener )
    {
        // The local listener is removed even when the server refuses or fails to remove its
        // filter; both cases are only logged.
        if( listeners.contains( listener ) )
        {
            SaEventFilter filter = listener.getEventFilter();
            if( filter != null )
            {
                try
                {
                    if( !sysAppl.removeEventFilter( filter ) )
                    {
						LOGGER.error("Can't remove the event filter. Return is false.");
                    }
                }
                catch( RemoteException e )
                {
                    LOGGER.error( "Can't remove the event filter. ", e );
                }
            }

            listeners.remove( listener );
        }
    }

    /**
     * Removes all listeners stored.
     */
    public synchronized void removeAllListeners()
    {
        // Listeners are copied first because removeListener changes the Vector being walked.
        Vector<SaEventListener> removeList = new Vector<SaEventListener>();
        removeList.addAll( listeners );
        for( SaEventListener listener : removeList )
        {
            removeListener( listener );
        }
    }

    public synchronized Vector<SaEventListener> getListeners()
    {
        // Returns the live Vector, not a copy.
        return listeners;
    }

    /**
     * Fire an event to the interface. Must be distributed to all listeners.
     * 
     * @param eNumber the event id
     * @param eText the event text
     */
    public synchronized void fireEvent( int eNumber, String eText )
    {
        LOGGER.info( "Received event with text: " + eText );
        // A code 0 text such as "Transaction 42", with the prefix matched in any case, is split on
        // spaces, and parts[1], here "42", is the transaction id used to fetch the event from the
        // server.
        if ( eNumber == 0 && eText.toLowerCase().startsWith( "transaction" ) && eText.contains( " " ))
        {
            String[] parts = eText.split( " " );
            String transcationId = parts[1];
            try
            {
                SaEvent event = sysAppl.getSaSystemCommand().getEvents(transcationId);
                if ( event != null )
                {
                    // removeChanges makes recorded field names be attached at most once, by the
                    // first matching listener; every listener gets the same event object, so later
                    // listeners see the names while earlier ones were fired before they were set.
                    boolean removeChanges = false;
                    for( SaEventListener listener : listeners )
                    {
                        SaEventFilter filter = listener.getEventFilter();
                        if( filter != null )
                        {
                            if( filter.getNumber() == event.getEventNumber() )
                            {
                                // For a filtered listener the names are attached when its filter
                                // type is 4; for an unfiltered one, when the event number is 4.
                                if( filter.getType() == 4
                                    && !removeChanges && fieldChanges.containsKey( event.getSysRowId() ) )
                                {
                                    // The cast below needs an SaEventImpl; any exception, a failed
                                    // cast included, is caught at the end and stops delivery of
                                    // this event.
                                    FieldChanges docChanges = fieldChanges.get( event.getSysRowId() );
                                    ((SaEventImpl) event).setFieldNames( docChanges.getFieldNames() );
                                    removeChanges = true;
                                }
                                listener.fireEvent( event );
                            }
                        }
                        else
                        {
                            if( event.getEventNumber() == 4
                                && fieldChanges.containsKey( event.getSysRowId() ) && !removeChanges )
                            {
                                FieldChanges docChanges = fieldChanges.get( event.getSysRowId() );
                                ((SaEventImpl) event).setFieldNames( docChanges.getFieldNames() );
                                removeChanges = true;
                            }
                            listener.fireEvent( event );
                        }
                    }
                    
                    // The record is dropped only once attached, so changes for a sysRowId that no
                    // listener matched stay until ChangeJanitor expires them.
                    if( removeChanges )
                    {
                        fieldChanges.remove( event.getSysRowId() );
                    }
                    
                    // The event is queued for server removal whenever any listener is registered,
                    // whether or not a filter matched it.
                    if( listeners.size() > 0 ) removeQueue.offer( new StoreEvent(event) );
                }
            }
            catch( Exception e )
            {
                LOGGER.error( "Error fire event.", e );
            }
        }
        else if ( eNumber == 1 && eText.contains( " " ) )
        {
            // A code 1 text "ROW7 title" records field "title" for sysRowId "ROW7"; a later "ROW7
            // author" appends to the same record, giving [title, author]. Parts after the second
            // are ignored.
            String parts[] = eText.split( " " );
            String sysRowId = parts[0];
            String fieldName = parts[1];
            
            if( fieldChanges.containsKey( sysRowId ) )
            {
                fieldChanges.get( sysRowId ).setFieldName( fieldName );
            }
            else
            {
                FieldChanges newChanges = new FieldChanges( fieldName );
                fieldChanges.put( sysRowId, newChanges );
            }
        }
        else
        {
            LOGGER.debug("Unhandled event number " + eNumber + " with text " + eText);
        }
    }

    /**
     * Removes a specific event.
     * 
     * @param event The event to remove
     * @return true if successful
     * @throws SaSystemException 
     */
    public boolean removeEvent( SaEvent event ) throws SaSystemException
    {
        // Only a confirmed server removal takes the event out of removeQueue, so Handler will not
        // send it again; on false, including for event number 1, the queued entry stays for
        // Handler.
        boolean deleted = internalRemoveEvent( event );
        if (deleted)
        {
            Iterator<StoreEvent> iterator = removeQueue.iterator();
            while (iterator.hasNext())
            {
                StoreEvent sEvent = iterator.next();
                // Only the first queued entry equal to the event is removed.
                if (sEvent.getEvent().equals(event)) 
                {
                    removeQueue.remove( sEvent );
                    break;
                }
            }
        }
        return deleted;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Interrupting the workers ends their loops through the InterruptedException they catch.
        if (handler != null) handler.interrupt();
        if (changes != null) changes.interrupt();
        super.finalize();
    }
}
