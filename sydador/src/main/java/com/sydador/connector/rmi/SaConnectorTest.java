package com.sydador.connector.rmi;

import com.sydador.exception.SaBasicException;

/**
 * Tests of SaConnector against a running broker (settings as for the other tests in AllTests):
 * logon and logoff, and the commit and delete modes from the "ApplicationServer" settings.
 */
public class SaConnectorTest extends AbstractConnectorTest {

	public SaConnectorTest(String testname) {
		super(testname);
	}

	public void testLogonLogoff() {
		try {
			int token = getConnector().logon(getProperty(USERNAME), getProperty(PASSWORD), usertype, getProperty(MANDANT));
			// A positive token counts as a successful logon, and that same token is passed to
			// logoff.
			assertTrue(token > 0);
			assertTrue(getConnector().logoff(token));
		} catch (SaBasicException e) {
			fail(e.getMessage());
		}
	}

	public void testModes() {
		int commitMode = getConnector().getCommitMode();
		// The commit mode must be in 1..4 and the delete mode in 0..2.
		assertTrue(commitMode >= 1 && commitMode <= 4);
		int deleteMode = getConnector().getDeleteMode();
		assertTrue(deleteMode >= 0 && deleteMode <= 2);
	}
}
