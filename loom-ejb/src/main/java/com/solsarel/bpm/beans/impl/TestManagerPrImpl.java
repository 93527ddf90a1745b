/*
 * Stateless bean, hidden from the web service and wrapped by the LoomInjection interceptor, whose
 * single operation blocks the calling thread for 30 seconds.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.TestManagerPr;
import com.solsarel.interception.LoomInjection;

import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless
@WebService(portName="TestManagerPrSOAP", name="TestManagerPr", targetNamespace="http://www.vendor.example/TestManagerPr")
@Interceptors ({LoomInjection.class})
public class TestManagerPrImpl implements TestManagerPr {

    private Log logger = LogFactory.getLog(this.getClass());

	@Override
	@WebMethod (exclude=true)
	public void testTimerRestoredProperties() {
		// sleeps for 30s
        logger.info("thread: sleeping for 30s");
        // An interrupt cuts the wait short. It is logged, and the method returns normally.
        try { Thread.sleep(30000L); }
        catch (InterruptedException e) { logger.info("thread: exception happened"); }
	}

}
