/*
 * Remote interface whose single method delivers an event, given as a number and a text, to the
 * implementing object.
 */
package com.sydador.rmi.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * <b>SYDADOR</b> <br>
 *  
 */
public interface SaReplyApplication extends Remote {

	public void raiseRemoteEvent(int eventNumber, String eventText) throws RemoteException;

}
