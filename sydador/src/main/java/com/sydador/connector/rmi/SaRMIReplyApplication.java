package com.sydador.connector.rmi;

import com.sydador.exception.SaSystemException;
import com.sydador.rmi.common.SaReplyApplication;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

/**
 * Remote reply object that passes raised events on to the event handler.
 * 
 */
public class SaRMIReplyApplication extends UnicastRemoteObject implements SaReplyApplication {
	private static final long serialVersionUID = -2929436930685955509L;
	private SaRMIEventHandler handler;

	/**
	 * C-tor with properties.
	 * 
	 * @param props The properties
	 * @throws SaSystemException 
	 */
	protected SaRMIReplyApplication(Properties props, SaRMISystemApplication sysApplication) throws SaSystemException, RemoteException
	{
		// Shares the event handler singleton. Properties passed after the first creation are
		// ignored.
		this.handler = SaRMIEventHandler.getInstance( props, sysApplication );
	}

	/**
	 * Fire an event and inform all listeners.
	 * 
	 * @param eventNumber the event id
	 * @param eventText the event text
	 * 
	 */
	public void raiseRemoteEvent(int eventNumber, String eventText)
			throws RemoteException {
		// Runs on an RMI thread. It blocks on the handler's lock while listeners are registered or
		// removed.
		handler.fireEvent( eventNumber, eventText );
	}

}
