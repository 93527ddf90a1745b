/*
 * Gathers the connector test classes and the multi-user load tests into one JUnit suite, which a
 * runner obtains through suite().
 */
package com.sydador.connector.rmi;

import junit.framework.Test;
import junit.framework.TestSuite;

public final class AllTests {

	private AllTests() {
	}

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.sydador.connector");
		// $JUnit-BEGIN$
		suite.addTestSuite(SaConnectorTest.class);
		suite.addTestSuite(SaRMIClientCommandImplTest.class);
		suite.addTestSuite(SaRMIClientCommandImplSimpleTest.class);
		suite.addTestSuite(SaRMISystemApplicationTest.class);
		// Uses addTest, not addTestSuite, because the load tests come as an already built Test
		// rather than a TestCase class.
		suite.addTest(MultiUserSaConnectorTest.suite());
		// $JUnit-END$
		return suite;
	}

}
