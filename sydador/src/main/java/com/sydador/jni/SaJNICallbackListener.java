package com.sydador.jni;

/**
 * Generic interface for any JNI Callback
 */
public interface SaJNICallbackListener {

	/**
	 * Method which is called if an event should be raised.<br>
	 * <br>
	 * 
	 * @param eventNumber all possible notifications that can be added
	 *        as a filter
	 * @param newHDoc
	 */
	void raiseEvent(int eventNumber, String newHDoc);

}
