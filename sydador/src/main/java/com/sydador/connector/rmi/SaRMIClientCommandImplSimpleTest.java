/*
 * Integration tests that drive the connector returned by getConnector() against a live server and
 * check both results and failure behaviour. Each test logs on to get a positive int token, makes
 * its calls with that token, and asserts on return values or on the exception type and message.
 * Document tests follow a fixed order: prepareMetadata, createDocument, writeDocument and
 * storeDocument, then act on the SaSaveInfo returned. Cleanup (deleteDocument, then logoff) sits
 * in finally blocks so documents and sessions are released even after a failed assertion. Public
 * methods ending in "Mandant" run the same private body with the "MultiMandant" DDC or a second
 * mandant's credentials.
 */
package com.sydador.connector.rmi;

import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaBasicException;
import com.sydador.exception.SaGetNodeException;
import com.sydador.exception.SaLockException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaLockInfo;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.jni.SaJNIDocAccessData;
import com.sydador.jni.SaJNIReadBuffer;

import java.util.ArrayList;
import java.util.List;

public class SaRMIClientCommandImplSimpleTest extends AbstractConnectorTest {


	/**
	 * Client-kind value passed to logon only to get the "invalid client kind" rejection; valid
	 * tests pass the inherited usertype instead.
	 */
	private static final int INVALID_USERTYPE = 99;
	/**
	 * Used both as a logon name and as an ACL name: after setACLName assigns this ACL, a session
	 * of this user gets read access only, as testGetNodeAccessData asserts.
	 */
	private static final String READONLY_USER = "readonly";
	private static final String READONLY_PASSWORD = "readonly";

	public SaRMIClientCommandImplSimpleTest(String testname) {
		super(testname);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Logs on, logs off, then makes a second logoff that must be rejected with
	 * SaAuthenticationException naming a missing instance; a SaSystemException fails the test.
	 */
	public void testLogoff() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), usertype,
					getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			getConnector().logoff(token);
			// The token is reset, so the second logoff is sent with 0 rather than the closed
			// session's value, and the expected message is the one for an unknown key.
			token = 0;
		} catch (SaBasicException e) {
			fail(e.getMessage());
		}
		
		try {
			getConnector().logoff(token);
		} catch (SaAuthenticationException e) {
			assertNotNull(e);
			String message = e.getMessage();
			assertTrue(message.contains("Instance for this key does not exist"));
		} catch (SaSystemException e) {
			fail("SaAuthenticationException expected: " + e.getMessage());
		}
	}

	/**
	 * Covers the three-argument logon, which takes no password: one valid logon and logoff, then
	 * an unknown user name and an invalid client kind, each checked by a fragment of the exception
	 * message.
	 */
	public void testLogonStringIntString() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), usertype,
					getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			getConnector().logoff(token);
			token = 0;
		} catch (SaBasicException e) {
			fail(e.getMessage());
		}
		
		try {
			token = getConnector().logon("xxx", usertype,
					getProperty("mandant"));
			// fail throws an AssertionFailedError, which the SaAuthenticationException and
			// SaSystemException handlers do not catch, so a logon that succeeds ends the test here
			// with a failure.
			fail("invalid username: exception expected");
			getConnector().logoff(token);
		} catch (SaAuthenticationException e) {
			assertNotNull(e);
			String message = e.getMessage();
			assertTrue(message.contains("user does not exist"));
		} catch (SaSystemException e) {
			fail("SaAuthenticationException expected: " + e.getMessage());
		}
		
		try {
			token = getConnector().logon(getProperty("user"), INVALID_USERTYPE,
					getProperty("mandant"));
			fail("invalid user type: SaAuthenticationException expected");
			getConnector().logoff(token);
		} catch (SaAuthenticationException e) {
			assertNotNull(e);
			String message = e.getMessage();
			assertTrue(message.contains("invalid client kind"));
		} catch (SaSystemException e) {
			fail("SaAuthenticationException expected: " + e.getMessage());
		}
	}

	/**
	 * Same pattern as the three-argument test, with the password-taking logon and one more
	 * rejected case.
	 */
	public void testLogonStringStringIntString() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			getConnector().logoff(token);
			token = 0;
		} catch (SaBasicException e) {
			fail(e.getMessage());
		}
		
		try {
			token = getConnector().logon("xxx", getProperty("pass"),
					usertype, getProperty("mandant"));
			fail("invalid username: exception expected");
			getConnector().logoff(token);
		} catch (SaAuthenticationException e) {
			assertNotNull(e);
			String message = e.getMessage();
			assertTrue(message.contains("user does not exist"));
		} catch (SaSystemException e) {
			fail("SaAuthenticationException expected: " + e.getMessage());
		}
		
		try {
			// Both the user name and the password are unknown here, so the server is expected to
			// report the unknown user, giving the same message fragment as the case above.
			token = getConnector().logon("xxx", "ObiWanKenobi",
					usertype, getProperty("mandant"));
			fail("invalid password: exception expected");
			getConnector().logoff(token);
		} catch (SaAuthenticationException e) {
			assertNotNull(e);
			String message = e.getMessage();
			assertTrue(message.contains("user does not exist"));
		} catch (SaSystemException e) {
			fail("SaAuthenticationException expected: " + e.getMessage());
		}
		
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					INVALID_USERTYPE, getProperty("mandant"));
			fail("invalid password: SaAuthenticationException expected");
			getConnector().logoff(token);
		} catch (SaAuthenticationException e) {
			assertNotNull(e);
			String message = e.getMessage();
			assertTrue(message.contains("invalid client kind"));
		} catch (SaSystemException e) {
			fail("SaAuthenticationException expected: " + e.getMessage());
		}
	}

	/**
	 * Runs the shared body with the second mandant's user, password and mandant properties; the
	 * same four ACL names are expected there as for the default mandant.
	 */
	public void testGetAllACLsMandant() {
		testGetAllACLs(getProperty("usermandant"), getProperty("mandantpass"),
				getProperty("mandant2"), "MultiMandant");
	}

	public void testGetAllACLs() {
		testGetAllACLs(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	/**
	 * The ddcName argument is not used in this body. Logon sits outside the try, so the finally
	 * block with the logoff is reached only once a token exists.
	 */
	private void testGetAllACLs(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;
		try {
			token = getConnector().logon(userName, password,
					usertype, mandant);
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			List<String> aclList = getConnector().getAllACLs(token);
			assertNotNull(aclList);
			int expextedNrOfAcls = 4;
			// The list must hold exactly four entries, and the loop below must match four of them
			// case-insensitively, so every returned entry has to be one of the four names.
			assertEquals("unexpected number of ACLs found", expextedNrOfAcls,
					aclList.size());
			int nrOfValidAcls = 0;
			for (String acl : aclList) {
				if (acl.equalsIgnoreCase(READONLY_USER)
						|| acl.equalsIgnoreCase("modify")
						|| acl.equalsIgnoreCase("modindex")
						|| acl.equalsIgnoreCase("schenker")) {
					nrOfValidAcls++;
				}
			}
			assertEquals("Expected ACLs not found", expextedNrOfAcls,
					nrOfValidAcls);

		} catch (SaBasicException e) {
			fail("Can't get ACLs for user " + userName + ": " + e.getMessage());
		} finally {
			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testGetFieldDescriptionsMandant() {
		testGetFieldDescriptions(getProperty("usermandant"),
				getProperty("mandantpass"), getProperty("mandant2"),
				"MultiMandant");
	}

	public void testGetFieldDescriptions() {
		testGetFieldDescriptions(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	/**
	 * Loads the field descriptions of one DDC and requires at least one field and, by name, three
	 * specific fields.
	 */
	private void testGetFieldDescriptions(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;
		try {
			token = getConnector().logon(userName, password,
					usertype, mandant);
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			SaFieldDescription[] fields = getConnector()
					.getFieldDescriptions(token, ddcName);
			assertNotNull(fields);
			assertTrue(fields.length > 0);

			// Names are copied into a list only so contains can be used for the membership checks.
			List<String> fieldList = new ArrayList<String>(fields.length);
			for (SaFieldDescription field : fields) {
				fieldList.add(field.getName());
			}
			assertTrue("field sDocName expected",
					fieldList.contains("sDocName"));
			assertTrue("field sComment expected",
					fieldList.contains("sComment"));
			assertTrue("field iDocNr expected", fieldList.contains("iDocNr"));

		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown getting fields: "
					+ e.getMessage());
		} finally {
			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testLoadDDCNamesMandant() {
		testLoadDDCNames(getProperty("usermandant"), getProperty("mandantpass"),
				getProperty("mandant2"));
	}

	public void testLoadDDCNames() {
		testLoadDDCNames(getProperty("user"), getProperty("pass"),
				getProperty("mandant"));
	}

	/**
	 * Both variants expect the same five DDC names, so the same set must be visible to the default
	 * user and to the second mandant's user; other names in the result are allowed.
	 */
	private void testLoadDDCNames(String userName, String password,
			String mandant) {
		int token = 0;
		try {
			token = getConnector().logon(userName, password,
					usertype, mandant);
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			String[] ddcs = getConnector().loadDDCNames(token);
			assertNotNull(ddcs);
			assertTrue(ddcs.length > 0);

			List<String> fieldList = new ArrayList<String>(ddcs.length);
			for (String ddc : ddcs) {
				fieldList.add(ddc);
			}
			assertTrue("ddc DefaultExample expected",
					fieldList.contains("DefaultExample"));
			assertTrue("ddc MultiMandant expected",
					fieldList.contains("MultiMandant"));
			assertTrue("ddc ValueTypeTest expected",
					fieldList.contains("ValueTypeTest"));
			assertTrue("ddc default_nodes expected",
					fieldList.contains("default_nodes"));
			assertTrue("ddc testjsrspace_nodes expected",
					fieldList.contains("testjsrspace_nodes"));

		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown getting ddcs: " + e.getMessage());
		} finally {
			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Unlike the ACL and field tests, the lock, access and transaction variants change only the
	 * DDC name; user, password and mandant always come from the default properties.
	 */
	public void testGetLockInfoMandant() {
		testGetLockInfo("MultiMandant");
	}

	public void testGetLockInfo() {
		testGetLockInfo("DefaultExample");
	}

	/**
	 * Locks the stored node by its sysRowId, checks that the lock is reported as held by the
	 * logged-on user's name, and unlocks it; the document is deleted and the session closed in the
	 * finally block.
	 */
	private void testGetLockInfo(String ddcName) {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata(ddcName);

		createDocument(ddcName, token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument(ddcName, token);

		// The same flag receives the unlock result below; both lockNode and unlockNode must return
		// true.
		boolean lock = false;
		try {
			try {
				lock = getConnector().lockNode(token, info.getSysRowId(),
						ddcName, 1, true);
				assertTrue(lock);
			} catch (SaBasicException e) {
				fail("Cannot lock Node: " + e.getMessage());
			}

			try {
				SaLockInfo lockInfo = getConnector().getLockInfo(token,
						info.getSysRowId());
				assertNotNull(lockInfo);
				// The lock user is compared with the "user" property, the name used for this
				// session's logon.
				assertEquals(getProperty("user"), lockInfo.getLockUser());
			} catch (SaBasicException e) {
				fail("Cannot get lockInfo: " + e.getMessage());
			}

			try {
				lock = getConnector().unlockNode(token, info.getSysRowId(),
						ddcName);
				assertTrue(lock);
			} catch (SaBasicException e) {
				fail("Cannot unlock Node: " + e.getMessage());
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testLockNodeMandant() {
		testLockNode("MultiMandant");
	}

	public void testLockNode() {
		testLockNode("DefaultExample");
	}

	/**
	 * Checks three lock outcomes: the first lock by the owner succeeds, a second lock by the same
	 * session raises SaLockException, and a lock attempt by the read-only user after the ACL
	 * change raises SaLockException too.
	 */
	private void testLockNode(String ddcName) {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata(ddcName);

		createDocument(ddcName, token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument(ddcName, token);

		try {
			boolean lock = false;
			try {
				lock = getConnector().lockNode(token, info.getSysRowId(),
						ddcName, 1, true);
				assertTrue(lock);
			} catch (SaBasicException e) {
				fail("Cannot lock Node: " + e.getMessage());
			}

			// The node is still locked by this same token, so a second lockNode from the same
			// session is expected to be refused, not counted again.
			try {
				lock = getConnector().lockNode(token, info.getSysRowId(),
						ddcName, 1, true);
				fail("node is already locked, exception expected");
			} catch (SaLockException e) {
				assertNotNull(e.getMessage());
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown during lock Node: "
						+ e.getMessage());
			}

			int readonlyToken = 0;
			try {
				readonlyToken = getConnector().logon(READONLY_USER,
						READONLY_PASSWORD, usertype, getProperty("mandant"));
				assertTrue(readonlyToken > 0);
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown: " + e.getMessage());
			}

			// The handle before the ACL change is kept so the assertion below can require that
			// saving produces a different hdoc.
			String hDoc = info.getHdoc();

			try {
				getConnector().setACLName(token, ddcName, hDoc,
						READONLY_USER, 1, "larix connector test");
				// info is replaced with the save result, so the later lock attempt and the final
				// deleteDocument use the document version that carries the new ACL.
				info = getConnector().saveDocument(token, hDoc, ddcName,
						metadata);
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));
			} catch (SaBasicException e) {
				fail("setACLName failed: " + e.getMessage());
			}

			try {
				lock = getConnector().lockNode(readonlyToken,
						info.getSysRowId(), ddcName, 1, true);
				fail("not enough rights to lock node, exception expected");
			} catch (SaLockException e) {
				assertNotNull(e.getMessage());
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown during lock Node: "
						+ e.getMessage());
			} finally {
				try {
					getConnector().logoff(readonlyToken);
				} catch (SaBasicException e) {
					fail(e.getMessage());
				}
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testUnlockNodeMandant() {
		testUnlockNode("MultiMandant");
	}

	public void testUnlockNode() {
		testUnlockNode("DefaultExample");
	}

	/**
	 * Checks that unlocking a node that was never locked returns true, that the owner can lock and
	 * unlock, and that the read-only user cannot unlock a node the owner has locked after the ACL
	 * change.
	 */
	private void testUnlockNode(String ddcName) {
		int token = 0;
		// Declared outside the try so the outer finally can log off the second session as well.
		int newToken = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata(ddcName);

		createDocument(ddcName, token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument(ddcName, token);

		try {
			boolean lock = false;
			try {
				lock = getConnector().unlockNode(token, info.getSysRowId(),
						ddcName);
				assertTrue(lock);
			} catch (SaLockException e) {
				// deleteDocument is called before fail because fail throws and would skip it; the
				// outer finally also runs deleteDocument with the same info.
				deleteDocument(token, info);
				fail("unlock is allowed for every time, no exception expected: "
						+ e.getMessage());
			} catch (SaBasicException e) {
				deleteDocument(token, info);
				fail("Unexpected Exception thrown during unlock Node: "
						+ e.getMessage());
			}

			try {
				lock = getConnector().lockNode(token, info.getSysRowId(),
						ddcName, 1, true);
				assertTrue(lock);
			} catch (SaBasicException e) {
				deleteDocument(token, info);
				fail("Cannot lock Node: " + e.getMessage());
			}

			try {
				lock = getConnector().unlockNode(token, info.getSysRowId(),
						ddcName);
				assertTrue(lock);
			} catch (SaBasicException e) {
				deleteDocument(token, info);
				fail("Cannot unlock Node: " + e.getMessage());
			}

			String hDoc = info.getHdoc();

			try {
				// Here the SaSaveInfo returned by setACLName itself is used, without a separate
				// saveDocument, and its hdoc must already differ from the old one.
				info = getConnector().setACLName(token, ddcName, hDoc,
						READONLY_USER, 1, "larix connector test");
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));
			} catch (SaBasicException e) {
				deleteDocument(token, info);
				fail("setACLName failed: " + e.getMessage());
			}

			try {
				lock = getConnector().lockNode(token, info.getSysRowId(),
						ddcName, 1, true);
				assertTrue(lock);
			} catch (SaBasicException e) {
				deleteDocument(token, info);
				fail("Cannot lock Node: " + e.getMessage());
			}

			try {
				newToken = getConnector().logon(READONLY_USER,
						READONLY_PASSWORD, usertype, getProperty("mandant"));
				assertTrue(newToken > 0);
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown: " + e.getMessage());
			}

			try {
				lock = getConnector().unlockNode(newToken,
						info.getSysRowId(), ddcName);
				// Only an exception passes: a false return gets past assertFalse but then hits
				// fail, and a true return fails at assertFalse.
				assertFalse(lock);
				fail("not enough rights to unlock node, exception expected");
			} catch (SaLockException e) {
				assertNotNull(e.getMessage());
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown during unlock Node: "
						+ e.getMessage());
			}
		} finally {
			// One try covers all three calls, so an exception from deleteDocument or the first
			// logoff skips the logoff of the read-only session.
			try {
				deleteDocument(token, info);
				getConnector().logoff(token);
				getConnector().logoff(newToken);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testGetNodeAccessDataMandant() {
		testGetNodeAccessData("MultiMandant");
	}

	public void testGetNodeAccessData() {
		testGetNodeAccessData("DefaultExample");
	}

	/**
	 * The owner's session must see all four rights on the new node; after the read-only ACL is set
	 * and the document saved, the read-only user must be able to read but not write, index or
	 * remove.
	 */
	private void testGetNodeAccessData(String ddcName) {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata(ddcName);

		createDocument(ddcName, token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument(ddcName, token);

		String hDoc = info.getHdoc();
		try {
			try {
				SaJNIDocAccessData accessData = getConnector()
						.getNodeAccessData(token, hDoc);
				assertNotNull(accessData);
				assertTrue(accessData.isReadable());
				assertTrue(accessData.isWriteable());
				assertTrue(accessData.isIndexable());
				assertTrue(accessData.isRemovable());
			} catch (SaBasicException e) {
				fail("getNodeAccessData failed: " + e.getMessage());
			}

			try {
				getConnector().setACLName(token, ddcName, hDoc,
						READONLY_USER, 1, "larix connector test");
				info = getConnector().saveDocument(token, hDoc, ddcName,
						metadata);
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));
			} catch (SaBasicException e) {
				fail("setACLName failed: " + e.getMessage());
			}

			int readonlyToken = 0;
			try {
				readonlyToken = getConnector().logon(READONLY_USER,
						READONLY_PASSWORD, usertype, getProperty("mandant"));
				assertTrue(readonlyToken > 0);
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown: " + e.getMessage());
			}

			try {
				// info.getHdoc() is the handle after saveDocument, so the rights checked are those
				// of the version carrying the new ACL, not of the original hDoc.
				SaJNIDocAccessData accessData = getConnector()
						.getNodeAccessData(readonlyToken, info.getHdoc());
				assertNotNull(accessData);
				assertTrue(accessData.isReadable());
				assertFalse(accessData.isWriteable());
				assertFalse(accessData.isIndexable());
				assertFalse(accessData.isRemovable());
			} catch (SaBasicException e) {
				fail("getNodeAccessData failed: " + e.getMessage());
			} finally {
				try {
					getConnector().logoff(readonlyToken);
				} catch (SaBasicException e) {
					fail(e.getMessage());
				}
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testTransactionMandant() {
		testTransaction("MultiMandant");
	}

	public void testTransaction() {
		testTransaction("DefaultExample");
	}

	/**
	 * Runs two transactions on one session: two documents are stored and rolled back with
	 * finishTransaction(token, false), and reading them must raise SaGetNodeException; two more
	 * are stored and committed with true, and both must then be readable.
	 */
	private void testTransaction(String ddcName) {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			getConnector().startTransaction(token);
		} catch (SaSystemException e) {
			fail("Couldn't start transaction: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata(ddcName);

		createDocument(ddcName, token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument(ddcName, token);

		// Saved before info is overwritten by the second store, so both rolled-back handles can be
		// checked afterwards.
		String hDoc = info.getHdoc();

		createDocument(ddcName, token, metadata);

		// The second document in each transaction is written with the "test.doc" argument; the
		// first uses the one-argument writeDocument.
		writeDocument(token, "test.doc");

		info = storeDocument(ddcName, token);
		
		String hDoc2 = info.getHdoc();

		try {
			getConnector().finishTransaction(token, false);
		} catch (SaSystemException e) {
			fail("Couldn't rollback transaction: " + e.getMessage());
		}

		// readDocumentFirst on a rolled-back handle must fail with SaGetNodeException
		// specifically; any other SaBasicException fails the test with its message.
		try {
			getConnector().readDocumentFirst(token, hDoc, true, 1);
			fail("doc should not exist, excpetion expected");
		} catch (SaGetNodeException e) {
			assertNotNull(e);
		} catch (SaBasicException e) {
			fail(e.getMessage());
		}
		
		try {
			getConnector().readDocumentFirst(token, hDoc2, true, 1);
			fail("doc should not exist, excpetion expected");
		} catch (SaGetNodeException e) {
			assertNotNull(e);
		} catch (SaBasicException e) {
			fail(e.getMessage());
		}

		try {
			getConnector().startTransaction(token);
		} catch (SaSystemException e) {
			fail("Couldn't start transaction: " + e.getMessage());
		}

		createDocument(ddcName, token, metadata);

		writeDocument(token);

		info = storeDocument(ddcName, token);

		createDocument(ddcName, token, metadata);

		writeDocument(token, "test.doc");

		SaSaveInfo info2 = storeDocument(ddcName, token);

		// The commit is inside this try, so the finally deletes both committed documents even if
		// the commit or a read check fails; the rolled-back pair needs no delete.
		try {
			try {
				getConnector().finishTransaction(token, true);
			} catch (SaSystemException e) {
				fail("Couldn't commit transaction: " + e.getMessage());
			}

			try {
				SaJNIReadBuffer buffer = getConnector().readDocumentFirst(
						token, info.getHdoc(), true, 1);
				assertNotNull(buffer);
			} catch (SaGetNodeException e) {
				fail("document not found, HDOC: " + info.getHdoc() + ": "
						+ e.getMessage());
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}

			try {
				SaJNIReadBuffer buffer = getConnector().readDocumentFirst(token,
						info2.getHdoc(), true, 1);
				assertNotNull(buffer);
			} catch (SaGetNodeException e) {
				fail("document not found, HDOC: " + info2.getHdoc() + ": "
						+ e.getMessage());
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		} finally {
			deleteDocument(token, info);

			deleteDocument(token, info2);

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Within one transaction, stores a document, checks full owner rights, assigns two ACLs as a
	 * semicolon-separated string, saves, and commits with finishTransaction(token, true) before
	 * the finally deletes the saved version.
	 */
	public void testFinishTransaction() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			getConnector().startTransaction(token);
		} catch (SaSystemException e1) {
			fail(e1.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata("MultiMandant");

		createDocument("MultiMandant", token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument("MultiMandant", token);

		String hDoc = info.getHdoc();

		try {
			try {
				SaJNIDocAccessData accessData = getConnector()
						.getNodeAccessData(token, hDoc);
				assertNotNull(accessData);
				assertTrue(accessData.isReadable());
				assertTrue(accessData.isWriteable());
				assertTrue(accessData.isIndexable());
				assertTrue(accessData.isRemovable());
			} catch (SaBasicException e) {
				fail("getNodeAccessData failed: " + e.getMessage());
			}

			try {
				getConnector().setACLName(token, "MultiMandant", hDoc,
						"readonly;modify",
						1, "larix connector test");
				info = getConnector().saveDocument(token, hDoc,
						"MultiMandant", metadata);
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));
				// Committed only after saveDocument and the hdoc check, so the ACL change and the
				// save belong to the transaction started above.
				getConnector().finishTransaction(token, true);
			} catch (SaBasicException e) {
				fail("setACLName failed: " + e.getMessage());
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}

	}

	/**
	 * Same sequence as testFinishTransaction, except that the commit sits in its own try.
	 */
	public void testStartTransaction() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		try {
			getConnector().startTransaction(token);
		} catch (SaSystemException e1) {
			fail(e1.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata("MultiMandant");

		createDocument("MultiMandant", token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument("MultiMandant", token);

		String hDoc = info.getHdoc();

		try {
			try {
				SaJNIDocAccessData accessData = getConnector()
						.getNodeAccessData(token, hDoc);
				assertNotNull(accessData);
				assertTrue(accessData.isReadable());
				assertTrue(accessData.isWriteable());
				assertTrue(accessData.isIndexable());
				assertTrue(accessData.isRemovable());
			} catch (SaBasicException e) {
				fail("getNodeAccessData failed: " + e.getMessage());
			}

			try {
				getConnector().setACLName(token, "MultiMandant", hDoc,
						"readonly;modify",
						1, "larix connector test");
				info = getConnector().saveDocument(token, hDoc,
						"MultiMandant", metadata);
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));

				// A RuntimeException from the commit becomes a test failure carrying its message;
				// a SaBasicException still reaches the outer handler with the setACLName message.
				try {
					getConnector().finishTransaction(token, true);
				} catch (RuntimeException e) {
					fail(e.getMessage());
				}
			} catch (SaBasicException e) {
				fail("setACLName failed: " + e.getMessage());
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Assigns the ACL names "readonly;modify" to a new document, saves, and reads them back with
	 * getACLNames on the new hdoc; the returned string must contain both names.
	 */
	public void testGetACLNames() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata("MultiMandant");

		createDocument("MultiMandant", token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument("MultiMandant", token);

		String hDoc = info.getHdoc();

		try {
			try {
				SaJNIDocAccessData accessData = getConnector()
						.getNodeAccessData(token, hDoc);
				assertNotNull(accessData);
				assertTrue(accessData.isReadable());
				assertTrue(accessData.isWriteable());
				assertTrue(accessData.isIndexable());
				assertTrue(accessData.isRemovable());
			} catch (SaBasicException e) {
				fail("getNodeAccessData failed: " + e.getMessage());
			}

			try {
				getConnector().setACLName(token, "MultiMandant", hDoc,
						"readonly;modify",
						1, "larix connector test");
				info = getConnector().saveDocument(token, hDoc,
						"MultiMandant", metadata);
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));
			} catch (SaBasicException e) {
				fail("setACLName failed: " + e.getMessage());
			}

			try {
				String sAcl = getConnector().getACLNames(token, info.getHdoc());
				assertNotNull(sAcl);
				// A length above 1 only excludes an empty or one-character result; the two
				// contains checks below carry the real assertion.
				assertTrue(sAcl.length() > 1);
				assertTrue(sAcl.contains(READONLY_USER));
				assertTrue(sAcl.contains("modify"));
			} catch (SaBasicException e) {
				fail("getACLNames failed: " + e.getMessage());
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}

	}

	/**
	 * Counts the returned users that match any of four group or user names, case-insensitively.
	 * Exactly three matches are required. Either the English or the German administrators group
	 * name is accepted, so which of the two appears can depend on the server's language.
	 */
	public void testGetInvolvedUsers() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata("MultiMandant");

		createDocument("MultiMandant", token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument("MultiMandant", token);

		String hDoc = info.getHdoc();

		try {
			try {
				SaJNIDocAccessData accessData = getConnector()
						.getNodeAccessData(token, hDoc);
				assertNotNull(accessData);
				assertTrue(accessData.isReadable());
				assertTrue(accessData.isWriteable());
				assertTrue(accessData.isIndexable());
				assertTrue(accessData.isRemovable());
			} catch (SaBasicException e) {
				fail("getNodeAccessData failed: " + e.getMessage());
			}

			try {
				getConnector().setACLName(token, "MultiMandant", hDoc,
						"readonly;modify",
						1, "larix connector test");
				info = getConnector().saveDocument(token, hDoc,
						"MultiMandant", metadata);
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));
			} catch (SaBasicException e) {
				fail("setACLName failed: " + e.getMessage());
			}

			try {
				List<String> sUser = getConnector().getInvolvedUsers(token,
						info.getHdoc());
				assertNotNull(sUser);
				// Names outside the four are ignored, so extra involved users do not change the
				// count. For example [Administrators, TESTGRUPPE, readonly, other] gives 3 and
				// passes, while a list missing readonly gives 2 and fails.
				int nrOfFoundUsers = 0;
				for (String user : sUser) {
					if (user.equalsIgnoreCase("Administrators")
							|| user.equalsIgnoreCase("Administratoren")
							|| user.equalsIgnoreCase("TESTGRUPPE")
							|| user.equalsIgnoreCase("readonly")) {
						nrOfFoundUsers++;
					}
				}
				int expextedNrOfUsers = 3;
				assertEquals("Wrong number of users found", expextedNrOfUsers, nrOfFoundUsers);
			} catch (SaBasicException e) {
				fail("getInvolvedUsers failed: " + e.getMessage());
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Stores a document, checks full owner rights, assigns two ACL names and saves; the test
	 * passes when saveDocument returns a new hdoc, and that saved version is then deleted.
	 */
	public void testSetACLName() {
		int token = 0;
		try {
			token = getConnector().logon(getProperty("user"), getProperty("pass"),
					usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

		List<SaPropertyValue> metadata = prepareMetadata("MultiMandant");

		createDocument("MultiMandant", token, metadata);

		writeDocument(token);

		SaSaveInfo info = storeDocument("MultiMandant", token);

		String hDoc = info.getHdoc();

		try {
			try {
				SaJNIDocAccessData accessData = getConnector()
						.getNodeAccessData(token, hDoc);
				assertNotNull(accessData);
				assertTrue(accessData.isReadable());
				assertTrue(accessData.isWriteable());
				assertTrue(accessData.isIndexable());
				assertTrue(accessData.isRemovable());
			} catch (SaBasicException e) {
				fail("getNodeAccessData failed: " + e.getMessage());
			}

			try {
				getConnector().setACLName(token, "MultiMandant", hDoc,
						"readonly;modify",
						1, "larix connector test");
				// The same metadata is passed again so that saving after the ACL change does not
				// depend on values read back from the server.
				info = getConnector().saveDocument(token, hDoc,
						"MultiMandant", metadata);
				assertTrue("hdoc must be changed after setACLName", !info
						.getHdoc().equals(hDoc));
			} catch (SaBasicException e) {
				fail("setACLName failed: " + e.getMessage());
			}
		} finally {
			deleteDocument(token, info);

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

}
