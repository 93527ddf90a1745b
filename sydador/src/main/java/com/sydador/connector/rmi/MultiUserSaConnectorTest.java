package com.sydador.connector.rmi;

import com.clarkware.junitperf.ConstantTimer;
import com.clarkware.junitperf.LoadTest;
import com.clarkware.junitperf.TestMethodFactory;
import com.clarkware.junitperf.Timer;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * load tests with multiple simultaneous users
 * 
 */
public final class MultiUserSaConnectorTest {

	/**
	 * Each load test starts 80 concurrent users, each running the wrapped test method once.
	 */
	private static final int MAXUSERS = 80;
	/**
	 * ConstantTimer delay in milliseconds between starting consecutive users.
	 */
	private static final int TIMEDIFF = 1;

	private MultiUserSaConnectorTest() {

	}

	/**
	 * add all multiuse Testes to the suite
	 * 
	 * @return the suite of tests being tested
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite();
		suite.addTest(testCreateDocument());
		suite.addTest(testCreateDocumentMandant());
		suite.addTest(testReadDocument());
		suite.addTest(testWriteDocument());
		suite.addTest(testStoreDocument());
		suite.addTest(testGetStringQueryResult());
		return suite;
	}

	/**
	 * Creates a documents for MAXUSERS simultaneous access. The users are
	 * started TIMEDIFF milliseconds apart.
	 * 
	 * @see SaRMIClientCommandImplTest#testCreateDocument()
	 * 
	 * @return Test
	 */
	public static Test testCreateDocument() {
		// TestMethodFactory makes a new SaRMIClientCommandImplTest instance per user, so each gets
		// its own setUp and connector.
		Test testCase = new TestMethodFactory(SaRMIClientCommandImplTest.class, "testCreateDocument");
		Timer timer = new ConstantTimer(TIMEDIFF);

		// The 1 is the iteration count per user.
		return new LoadTest(testCase, MAXUSERS, 1, timer);
	}

	public static Test testCreateDocumentMandant() {
		Test testCase = new TestMethodFactory(SaRMIClientCommandImplTest.class, "testCreateDocumentMandant");
		Timer timer = new ConstantTimer(TIMEDIFF);

		return new LoadTest(testCase, MAXUSERS, 1, timer);
	}

	/**
	 * Read a documents for MAXUSERS simultaneous access. The users are started
	 * TIMEDIFF milliseconds apart.
	 * 
	 * @see SaRMIClientCommandImplTest#testReadDocument()
	 * @return Test
	 */
	public static Test testReadDocument() {
		Test testCase = new TestMethodFactory(SaRMIClientCommandImplTest.class, "testReadDocument");
		Timer timer = new ConstantTimer(TIMEDIFF);

		return new LoadTest(testCase, MAXUSERS, 1, timer);
	}

	/**
	 * Writes a documents for MAXUSERS simultaneous access. The users are
	 * started TIMEDIFF milliseconds apart.
	 * 
	 * @see SaRMIClientCommandImplTest#testWriteDocument()
	 * @return Test
	 */
	public static Test testWriteDocument() {
		Test testCase = new TestMethodFactory(SaRMIClientCommandImplTest.class, "testWriteDocument");
		Timer timer = new ConstantTimer(TIMEDIFF);

		return new LoadTest(testCase, MAXUSERS, 1, timer);
	}

	/**
	 * Stores a documents for MAXUSERS simultaneous access. The users are
	 * started TIMEDIFF milliseconds apart.
	 * 
	 * @see SaRMIClientCommandImplTest#testStoreDocument()
	 * @return Test
	 */
	public static Test testStoreDocument() {
		Test testCase = new TestMethodFactory(SaRMIClientCommandImplTest.class, "testStoreDocument");
		Timer timer = new ConstantTimer(TIMEDIFF);

		return new LoadTest(testCase, MAXUSERS, 1, timer);
	}

	/**
	 * Perfoms a query documents for MAXUSERS simultaneous access. The users
	 * are started TIMEDIFF milliseconds apart.
	 * 
	 * @see SaRMIClientCommandImplTest#testGetStringQueryResult()
	 * @return Test
	 */
	public static Test testGetStringQueryResult() {
		Test testCase = new TestMethodFactory(SaRMIClientCommandImplTest.class, "testGetStringQueryResult");
		Timer timer = new ConstantTimer(TIMEDIFF);

		return new LoadTest(testCase, MAXUSERS, 1, timer);
	}

	/**
	 * Not added in suite(); runs only when called directly.
	 */
	public static Test testExecuteHQLQuery() {
		Test testCase = new TestMethodFactory(SaRMIClientCommandImplTest.class, "testExecuteHQLQuery");
		Timer timer = new ConstantTimer(TIMEDIFF);

		return new LoadTest(testCase, MAXUSERS, 1, timer);
	}

	/**
	 * Main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		TestRunner.run(suite());
	}

}
