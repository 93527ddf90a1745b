package com.sydador.connector.rmi;

import com.sydador.constants.SaConstants;
import com.sydador.exception.SaBasicException;
import com.sydador.exception.SaDDCException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.intf.SaVersionData;
import com.sydador.jni.SaJNIReadBuffer;
import com.sydador.jni.SaJNIValue;
import com.sydador.rmi.SaPropertyValueImpl;

import java.util.ArrayList;
import java.util.List;

/**  class under test - SaRMIClientCommandImpl
 */
public class SaRMIClientCommandImplTest extends AbstractConnectorTest {

	/**
	 * Create the test case
	 * 
	 * @param testname
	 *            name of the test case
	 */
	public SaRMIClientCommandImplTest(String testname) {
		super(testname);
	}

	/* Setup of all tests */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* Teardown of all tests */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Each test here runs once with the multi-mandant credentials and DDC, and once with the
	 * default ones.
	 */
	public void testReadDocumentMandant() {
		testReadDocument(getProperty("usermandant"),
				getProperty("mandantpass"), getProperty("mandant2"),
				"MultiMandant");
	}

	public void testReadDocument() {
		testReadDocument(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	private void testReadDocument(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;

		// steps:
		// 1. Logon
		try {
			// The token is needed by every later call. A failed logon ends the test through fail()
			// before any document is created.
			token = getConnector().logon(userName, password, usertype, mandant);

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		List<SaPropertyValue> saPropertyList = prepareMetadata(ddcName);

		// 2. Create document
		createDocument(ddcName, token, saPropertyList);

		// 1. write document content
		writeDocument(token, "test.doc");

		// 3. store document
		SaSaveInfo saveInfo = storeDocument(ddcName, token);

		// 4.Read document content
		SaJNIReadBuffer buffer = null;
		try {
			try {
				buffer = getConnector().readDocumentFirst(token,
						saveInfo.getHdoc(), true, 1);
				// fail() throws, so the lines after a failed read are never reached with a null
				// buffer.
				assertNotNull(buffer.getFileName());

				// 4. Check filename, should start with "larixConnectorTest"
				assertTrue(buffer.getFileName().startsWith("larixConnectorTest"));

			} catch (SaBasicException e2) {
				fail("readDocumentFirst error: " + e2.getMessage());
			}

			// 4.1. Read more content
			try {
				// The handle from the first read buffer drives the follow-up read. The close uses
				// the handle of the buffer returned last.
				buffer = getConnector().readDocumentNext(token,
						buffer.getHandle());
			} catch (SaBasicException e) {
				fail("readDocumentNext error: " + e.getMessage());

			}

			try {
				getConnector().closeDocument(token, buffer.getHandle());
			} catch (SaBasicException e) {
				fail("Couldn't close document: " + e.getMessage());
			}

			// 4.2 delete temporary document
			deleteDocument(token, saveInfo);

			// part 2.
			/* Step 5. Switch to JCR (delete document without version) */
			saPropertyList.clear();
			// prepareJcrProperties builds a new list, so the clear() above only empties the old
			// metadata list. The new list holds the single jcr:name property.
			saPropertyList = prepareJcrProperties();

			// 6.Create JCR document
			createJcrDocument(token, saPropertyList);

			// 7. Write document content
			writeDocument(token);

			// 8. Store JCR document
			saveInfo = storeDocument(ddcName, token);

			// 8.1 Delete temporary document
			deleteDocument(token, saveInfo);
		} finally {
			// Part 3.
			// use finally here to be sure that
			// the connection will be logged off
			try {
				getConnector().logoff(token);
				// Resetting the token marks the session as closed for any code that runs later in
				// this method.
				token = 0;
			}

			catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/*
	 * Test Metadata of Version. Steps: 0. Logon 1. Create document 2. Set
	 * metadata 3. Store document 4. Read metadata version of document using
	 * readVersionMetadata method 5. Check if version metadata fields values were
	 * correctly copied
	 */
	public void testReadVersionMetadata() {
		int token = 0;

		// 0. Logon
		try {
			token = getConnector().logon(getProperty("usermandant"),
					getProperty("mandantpass"), usertype,
					getProperty("mandant2"));

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		List<SaPropertyValue> saPropertyList = prepareMetadata("MultiMandant");

		// 1.Create document
		createDocument("MultiMandant", token, saPropertyList);

		// 1. write document content
		writeDocument(token);

		// Step 3. Store document
		SaSaveInfo saveInfo = storeDocument("MultiMandant", token);

		try {
			//  4. Read Version metadata
			SaVersionData versionData = getConnector().readVersionMetadata(
					token, saveInfo.getHdoc());

			// 4. check result
			assertNotNull(versionData);
			//contains one version
			assertTrue("versionData not found", 
					versionData.getProperties().length > 0);

			// 4.1 Check if RevisionUsed contains user name  
			// Should start with value of usermandant
			assertTrue(versionData.getVersionData().getRevisionUser()
					.startsWith(getProperty("usermandant")));
			
			// 4.2 Check versionUid
			// Compare with document handle, should be equal   
			assertTrue(versionData.getVersionData().getRevisionUid()
					.equals(saveInfo.getHdoc()));
			
			// 4.3 Check sDocName and sComment fields
			// They have right values, were copied to versions 
			SaFieldDescription fieldDescriptions[] = getConnector()
				.getFieldDescriptions(token, "MultiMandant");
			ArrayList<String> docFields = new ArrayList<String>();
			for (SaFieldDescription fd : fieldDescriptions) {
				if (fd.isNonSystemField() && fd.isStringFieldType())
					docFields.add(fd.getName());
			}
			// Counts how many of the two expected fields were matched. The assertion below
			// requires both, so a missing field cannot pass unnoticed.
			int i = 0;
			for (SaPropertyValue propertyValue : versionData.getProperties()) {
				String name = propertyValue.getName();
			
				// The expected strings are the values that prepareMetadata is expected to set.
				// Changing them there requires changing them here.
				if (name.equals("sDocName")) {
					assertTrue("Larix Connector Test Data"
							.equals(propertyValue.getStringValues()[0]));
					i++;
				}
				if (name.equals("sComment")) {
					assertTrue("Larix Connector MetaData"
							.equals(propertyValue.getStringValues()[0]));
					i++;
				}
			}
			assertEquals("The expected field version information was not checked",2,i);
			
		} catch (SaBasicException e) {
			// The finally block below still deletes the document and logs off when metadata
			// reading fails.
			fail("readDocumentMetadata failed: " + e.getMessage());
		} finally {
			// delete temporary document

			deleteDocument(token, saveInfo);

			// cleanup - use finally here to be sure that the connection will be
			// logged off

			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testCreateDocumentMandant() {
		testCreateDocument(getProperty("usermandant"),
				getProperty("mandantpass"), getProperty("mandant2"),
				"MultiMandant");
	}

	public void testCreateDocument() {
		testCreateDocument(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	private void testCreateDocument(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;

		// steps:
		// 0. Logon
		try {
			token = getConnector().logon(userName, password, usertype, mandant);
			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		// 1. Create document and assign properties.
		List<SaPropertyValue> saPropertyList = prepareMetadata(ddcName);

		// 2. Create document
		createDocument(ddcName, token, saPropertyList);

		// Part 2.

		// 3. Switch to JCR (delete document without version)
		saPropertyList.clear();
		saPropertyList = prepareJcrProperties();

		// 4. Create JCR document
		createJcrDocument(token, saPropertyList);

		try {
			// A null DDC name must raise SaDDCException with a message naming the null DDC. Any
			// other SaBasicException fails the test.
			getConnector().createDocument(token, null, saPropertyList);
			fail("SaSystemException expected because of invalid DDC");
		} catch (SaDDCException e) {
			assertNotNull(e);
			assertTrue(e.getMessage().contains("Invalid DDC name: null"));
		} catch (SaBasicException e) {
			fail(e.getMessage());
			e.printStackTrace();
		}

		// Part 3.
		// log off the connection
		try {
			getConnector().logoff(token);
			token = 0;
		}

		catch (SaBasicException e) {
			fail(e.getMessage());
		}

	}

	/**
	 * Creates jcr document with metadata {@link #prepareJcrProperties()},
	 * passed as parameter.
	 * 
	 * @param token
	 *            connector token
	 * @param saPropertyList
	 *            document metadata
	 * @return document save info
	 */
	private SaSaveInfo createJcrDocument(int token,
			List<SaPropertyValue> saPropertyList) {

		SaSaveInfo saveInfo = null;
		try {
			// 1.Create document
			saveInfo = getConnector().createDocument(token,
					"testjsrspace_nodes", saPropertyList);
			assertNotNull(saveInfo);
			assertNotNull(saveInfo.getHdoc());
			assertNotNull(saveInfo.getSysRowId());

		} catch (SaBasicException e) {
			fail(e.getMessage());
		}
		return saveInfo;
	}

	// create properties list for jcr test
	private List<SaPropertyValue> prepareJcrProperties() {
		// sFieldName JCR Property Name
		// saValue should be String value for JCR Property Name
		String sFieldName = "jcr:name";
		// This is the value stored under the JCR property name for the testjsrspace_nodes DDC.
		String saValue = "Larix Connector JCR Test Data";

		// create property
		SaPropertyValue saPropertyValue = new SaPropertyValueImpl(
				getProperty("testjsrspace_nodes"), sFieldName);
		((SaPropertyValueImpl) saPropertyValue)
				.addValue(new SaJNIValue(saValue, SaConstants.FT_STRING));

		// create property value list
		List<SaPropertyValue> saPropertyList = new ArrayList<SaPropertyValue>(
				1);
		saPropertyList.add(saPropertyValue);

		return saPropertyList;
	}

	public void testSaveDocumentMandant() {
		testSaveDocument(getProperty("usermandant"),
				getProperty("mandantpass"), getProperty("mandant2"),
				"MultiMandant");
	}

	public void testSaveDocument() {
		testSaveDocument(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	private void testSaveDocument(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;

		// steps:
		// 0. Logon
		try {
			token = getConnector().logon(userName, password, usertype, mandant);

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		try {
			List<SaPropertyValue> saPropertyList = prepareMetadata(ddcName);

			// 1. Create Document and assign metadata
			createDocument(ddcName, token, saPropertyList);

			// 2. Store document
			SaSaveInfo saveInfo = storeDocument(ddcName, token);


			// 3. Save document

			try {
				// Saves metadata onto the stored document through its hdoc, reusing the same
				// property list.
				getConnector().saveDocument(token, saveInfo.getHdoc(), ddcName, saPropertyList);
			} catch (SaBasicException e2) {
				fail(e2.getMessage());
			}
		} finally {

			// use finally here to be sure that
			// the connection will be logged off
			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testStoreDocumentMandant() {
		testStoreDocument(getProperty("usermandant"),
				getProperty("mandantpass"), getProperty("mandant2"),
				"MultiMandant");
	}

	public void testStoreDocument() {
		testStoreDocument(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	private void testStoreDocument(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;
		// steps:
		// 1. Logon
		try {
			token = getConnector().logon(userName, password, usertype, mandant);

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}
		try {
			List<SaPropertyValue> saPropertyList = prepareMetadata(ddcName);

			// 2.Create document and assign metadata
			createDocument(ddcName, token, saPropertyList);

			// Store document

			SaSaveInfo saveInfo = storeDocument(ddcName, token);


			// 3. Delete temporary document
			deleteDocument(token, saveInfo);

			// Part 2.
			// 4. Switch to JCR (delete document without version)
			saPropertyList.clear();
			saPropertyList = prepareJcrProperties();

			// 5. Create JCR document
			createJcrDocument(token, saPropertyList);

			// 6. Store Jcr document using "testjsrspace_nodes" DDC
			saveInfo = storeDocument("testjsrspace_nodes", token);

			// 7. Delete temporary document immediately - we are in JCR mod
			deleteDocument(token, saveInfo);

			// Part 3. Fail case - do we still have handle ?
			saPropertyList.clear();
			saPropertyList = prepareJcrProperties();

			// 7. Create JCR document
			createJcrDocument(token, saPropertyList);

			// Storing with a null DDC must be rejected with SaDDCException. It is raised while a
			// JCR document created just above is still open.
			try { //Store document without DDCN parameter (null)
				saveInfo = getConnector()
						.storeDocument(token, true, 1, "test 4 store doc", null,
								null);
				fail("SaSystemException expected because of invalid DDC");
			} catch (SaDDCException e) {
				assertNotNull(e);
				assertTrue(e.getMessage().contains("Invalid DDC name: null"));
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}

		} finally {
			// Part 5.
			// use finally here to be sure that
			// the connection will be logged off
			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/*
	 * Steps: 0. Logon 1. Create document 2. Set metadata 3. Store document 4.
	 * Read metadata of document using readDocumentMetadata method 5. Check if
	 * metadata fields values were correctly copied
	 */
	public void testReadDocumentMetadata() {
		SaPropertyValue[] metadata;
		int token = 0;

		// 0. Logon
		try {
			token = getConnector().logon(getProperty("usermandant"),
					getProperty("mandantpass"), usertype,
					getProperty("mandant2"));

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		SaSaveInfo saveInfo = null;
		try {


			List<SaPropertyValue> saPropertyList = prepareMetadata("MultiMandant");

			// 1.Create document
			createDocument("MultiMandant", token, saPropertyList);

			// 1. write document content
			writeDocument(token);

			// Step 3. Store document
			saveInfo = storeDocument("MultiMandant", token);

			try {
				// 4. Read Document metadata
				metadata = getConnector().readDocumentMetadata(token,
						saveInfo.getSysRowId(), "MultiMandant",
						new String[] { "sDocName", "sComment" });

				// 4. check result
				assertNotNull(metadata);
				//contains one or two fields
				assertTrue("metadata not found", metadata.length > 0);

				// Both sDocName and sComment must be found. The length check alone would accept a
				// single field.
				int i = 0;
				for (SaPropertyValue propertyValue : metadata) {
					if (propertyValue.getName().equals("sDocName")) {
						assertEquals("Larix Connector Test Data",
								propertyValue.getStringValue());
						i++;
					}
					if (propertyValue.getName().equals("sComment")) {
						assertEquals("Larix Connector MetaData",
								propertyValue.getStringValue());
						i++;
					}
				}
				assertEquals("not all expected meta data fields werde found",2,i);
			} catch (SaBasicException e) {
				fail("readDocumentMetadata failed: " + e.getMessage());
			}
		} finally {
			// delete temporary document
			deleteDocument(token, saveInfo);

			// cleanup - use finally here to be sure that the connection will be
			// logged off
			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/*
	 * Test restoreVersion method. Steps: 0. Logon 1. Create document 2. Store
	 * document, store version1 3. Read document content 4. Save document without
	 * store, means store version2. 5. Read document content. First version
	 * content is accessed. 6. Restore document to first version 7. Check if is
	 * not possible to read document content. No document content, because
	 * document was stored.
	 */
	public void testRestoreVersion() {
		int token = 0;

		// 0. Logon
		try {
			token = getConnector().logon(getProperty("usermandant"),
					getProperty("mandantpass"), usertype,
					getProperty("mandant2"));

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		SaSaveInfo saveInfo = null;
		try {
			List<SaPropertyValue> saPropertyList = prepareMetadata("MultiMandant");

			// 1.Create document
			createDocument("MultiMandant", token, saPropertyList);

			// Step 2. Store document
			saveInfo = storeDocument("MultiMandant", token);
			// The first version's handle is kept here because saveInfo is replaced after each
			// store. restoreVersion needs this original handle.
			String hdocId1 = saveInfo.getHdoc();
			
			//Save SysRowId 
			String srid1 = saveInfo.getSysRowId();
			
			//4.1. Read version Metadata of real version
			SaVersionData versionMetadata1=getConnector().readVersionMetadata(token, saveInfo.getHdoc());
			// 4.2. check result
			assertNotNull(versionMetadata1);
			//contains one version
			assertTrue("versionData not found", 
					versionMetadata1.getProperties().length > 0);
			// 4.3. Check revision user
			assertTrue(versionMetadata1.getVersionData().getRevisionUser()
					.startsWith(getProperty("usermandant")));
			
			// 4.4. Check versionUid
			assertTrue(versionMetadata1.getVersionData().getRevisionUid()
					.equals(saveInfo.getHdoc()));
			
			// 4.5. Revision count is 0, contains default value
			assertEquals("",versionMetadata1.getVersionData().getRevisionNumber());
			
			
			SaJNIReadBuffer buffer = null;
			// No content was written before the first store, so reading it must throw. Reaching
			// fail() means the server returned content anyway.
			try {
				buffer = getConnector().readDocumentFirst(
						token, saveInfo.getHdoc(), true, 1);
				fail("no content - exception expected");
			} catch (SaBasicException e) {
				assertNotNull(e.getMessage());
			}

			// Step 3. Write document content
			// Step 3. Store document - store new version
			try {
				saveInfo = getConnector().saveDocument(token, saveInfo.getHdoc(), "MultiMandant",
						saPropertyList);
				writeDocument(token);
			} catch (SaBasicException e2) {
				fail("Cannot write document: " + e2.getMessage());
			}
			// Step 4. Store document - store loaded version
			saveInfo = storeDocument("MultiMandant", token, false);
			String hdocId2 = saveInfo.getHdoc();

			//Check if differs from previous hdoc (saved version id)
			assertFalse("HDocs must differ", hdocId1.equals(saveInfo.getHdoc()));
			//Check srid1 equals srid2
			assertEquals(srid1, saveInfo.getSysRowId());
			
			//5.1. Read version Metadata
			versionMetadata1=getConnector().readVersionMetadata(token, saveInfo.getHdoc());
			// 5.2. check result
			assertNotNull(versionMetadata1);
			//contains one version
			assertTrue("versionData not found", 
					versionMetadata1.getProperties().length > 0);
			// 5.3. Check revision user
			assertTrue(versionMetadata1.getVersionData().getRevisionUser()
					.startsWith(getProperty("usermandant")));
			
			// 5.4. Check versionUid
			assertTrue(versionMetadata1.getVersionData().getRevisionUid()
					.equals(saveInfo.getHdoc()));
			// 5.5. Revision count =1 
			assertEquals("1",versionMetadata1.getVersionData().getRevisionNumber()); 

			//Read document content
			buffer = null;
			try {
				buffer = getConnector().readDocumentFirst(
						token, saveInfo.getHdoc(), true, 1);
				assertNotNull(buffer.getFileName());
				assertTrue(buffer.getFileName().startsWith("larixConnectorTest"));
			} catch (SaBasicException e2) {
				fail("readDocumentFirst error: " + e2.getMessage());
			}
			int bufferSize=buffer.getBuffer().length;
			// This size must match the content that writeDocument(token) writes at 643. If that
			// content changes, this number must change with it.
			int expectedBufferSize = 14247;
			assertEquals("Expected buffer size is not correct", expectedBufferSize, bufferSize);	
			// Step 5. Restore version
			saveInfo = getConnector().restoreVersion(token, hdocId1);
			// Step 6. Check that store info returns correct document
			assertFalse("HDocs must differ", hdocId1.equals(saveInfo.getHdoc()));
			// The restored version gets a handle of its own, distinct from both earlier versions,
			// yet it stays on the same row.
			assertFalse("HDocs must differ", hdocId2.equals(saveInfo.getHdoc()));
	        assertEquals(srid1, saveInfo.getSysRowId());
			
			versionMetadata1=getConnector().readVersionMetadata(token, saveInfo.getHdoc());
			// 6.1. check result
			assertNotNull(versionMetadata1);
			//contains one version
			assertTrue("versionData not found", 
					versionMetadata1.getProperties().length > 0);
			// 6.2. Check revision user
			assertTrue(versionMetadata1.getVersionData().getRevisionUser()
					.startsWith(getProperty("usermandant")));
			
			// 6.3. Check versionUid
			assertTrue(versionMetadata1.getVersionData().getRevisionUid()
					.equals(saveInfo.getHdoc()));
			// 6.4. Revision count =0 
			assertEquals("0",versionMetadata1.getVersionData().getRevisionNumber());

			//Read document content
			buffer = null;
			// The restored first version had no content, so a read must throw again.
			try {
				buffer = getConnector().readDocumentFirst(
						token, saveInfo.getHdoc(), true, 1);
				fail("no content - exception expected");

			} catch (SaBasicException e) {
				assertNotNull(e.getMessage());
			}

		} catch (SaBasicException e) {
			fail(e.getMessage());
		} finally {
			// delete temporary document
			// do not handle exception, it is handled above
			deleteDocument(token, saveInfo);

			// cleanup - use finally here to be sure that the connection will be
			// logged off
			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testWriteDocumentMandant() {
		testWriteDocument(getProperty("usermandant"),
				getProperty("mandantpass"), getProperty("mandant2"),
				"MultiMandant");
	}

	public void testWriteDocument() {
		testWriteDocument(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	private void testWriteDocument(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;

		// 0. Logon
		try {
			token = getConnector().logon(userName, password, usertype, mandant);

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		try {
			List<SaPropertyValue> saPropertyList = prepareMetadata(ddcName);

			// 1.Create document
			createDocument(ddcName, token, saPropertyList);

			// 2. Write document content
			writeDocument(token);

			// 3. Store document
			SaSaveInfo saveInfo = storeDocument(ddcName, token);


			// 4. Delete temporary document immediately if we still have a valid
			// handle
			deleteDocument(token, saveInfo);

			// 5. Switch to JCR (delete document without version)
			saPropertyList.clear();
			saPropertyList = prepareJcrProperties();

			// 6.Create document
			createJcrDocument(token, saPropertyList);

			// 7.Write document content
			writeDocument(token);

			// 8. Store document
			saveInfo = storeDocument(ddcName, token);


			// 8.1 Delete temporary document immediately if we still have a
			// valid handle
			deleteDocument(token, saveInfo);
		} finally {

			// cleanup - use finally here to be sure that the connection will be
			// logged off
			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testClearContentMandant() {
		testClearContent(getProperty("usermandant"),
				getProperty("mandantpass"), getProperty("mandant2"),
				"MultiMandant");
	}

	public void testClearContent() {
		testClearContent(getProperty("user"), getProperty("pass"),
				getProperty("mandant"), "DefaultExample");
	}

	private void testClearContent(String userName, String password,
			String mandant, String ddcName) {
		int token = 0;

		// steps:
		// 0. Logon
		try {
			token = getConnector().logon(userName, password, usertype, mandant);

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}
		SaSaveInfo saveInfo = null;
		try {
			List<SaPropertyValue> saPropertyList = prepareMetadata(ddcName);

			// 1.Create document
			createDocument(ddcName, token, saPropertyList);

			// 2. Write document content
			//make test string 14kB long
			String testString = "LARIX Test \r\n";
			// "LARIX Test \r\n" is 13 characters. The loop stops at the first multiple of 13 that
			// reaches 14000, which is 13 × 1077 = 14001. That is where the 14001 expected later
			// comes from.
			int testStringWantedLength = 14000;
			while (testString.length() < testStringWantedLength) {
				testString = testString + "LARIX Test \r\n";
			}	
			// Every character is ASCII, so there is one byte per character and the array holds
			// 14001 bytes.
			byte[] wBuffer = testString.getBytes();
			String filename= "Larix_Connector_Test_";
			try {
				getConnector().writeDocument(token, filename+"1", wBuffer, true);
			} catch (SaBasicException e2) {
				fail("Cannot write document: " + e2.getMessage());
			}
			// Step 3. Store document - store new version

			saveInfo = storeDocument(ddcName, token);


			// Step 6. Save document - store new version
			try {
				saveInfo = getConnector().saveDocument(token, saveInfo.getHdoc(), ddcName,
						saPropertyList);
				getConnector().writeDocument(token, filename+"2", wBuffer, true);
			} catch (SaBasicException e2) {
				fail("Cannot write document: " + e2.getMessage());
			}
			// Step 7. Store document - store current document
			saveInfo = storeDocument(ddcName, token, false);

			SaJNIReadBuffer buffer = null;
			try {
				buffer = getConnector().readDocumentFirst(
						token, saveInfo.getHdoc(), true, 1);
				assertNotNull(buffer.getFileName());
				assertTrue(buffer.getFileName().startsWith(filename+"2"));
			} catch (SaBasicException e2) {
				fail("readDocumentFirst error: " + e2.getMessage());
			}
			int bufferSize=buffer.getBuffer().length;
			// The first content (filename+"1") was also 14001 bytes. The size alone cannot tell
			// the versions apart, so the file name check above is what proves the second write was
			// read.
			int expectedBufferSize = 14001;
			assertEquals("Expected buffer size is not correct", expectedBufferSize, bufferSize);	
			
			
			// Step 6.1 Save document - store new version
			try {
				saveInfo = getConnector().saveDocument(token, saveInfo.getHdoc(), ddcName,
						saPropertyList);
				// Content is cleared before the third write. The name and size checks below
				// confirm that only filename+"3" is returned for this version.
				getConnector().clearContent(token);
				getConnector().writeDocument(token, filename+"3", wBuffer, true);
			} catch (SaBasicException e2) {
				fail("Cannot write document: " + e2.getMessage());
			}
			// Step 7.1 Store document - store current document
			saveInfo = storeDocument(ddcName, token, false);
			try {
				buffer = getConnector().readDocumentFirst(
						token, saveInfo.getHdoc(), true, 1);
				assertNotNull(buffer.getFileName());
				assertTrue(buffer.getFileName().startsWith(filename+"3"));
			} catch (SaBasicException e2) {
				fail("readDocumentFirst error: " + e2.getMessage());
			}
			bufferSize=buffer.getBuffer().length;
			int expectedBufferSize2 = 14001;
			assertEquals("Expected buffer size is not correct", expectedBufferSize2, bufferSize);				
			
			
			
			// Step 6.2 Save document - store new version, clear content
			try {
				saveInfo = getConnector().saveDocument(token, saveInfo.getHdoc(), ddcName,
						saPropertyList);
				// Content is cleared but nothing is written, so the version stored next has no
				// content. The read below must then throw.
				getConnector().clearContent(token);
			} catch (SaBasicException e2) {
				fail("Cannot write document: " + e2.getMessage());
			}
			// Step 6.3 Store document - store current document, empty content
			saveInfo = storeDocument(ddcName, token, false);
			try {
				buffer = getConnector().readDocumentFirst(
						token, saveInfo.getHdoc(), true, 1);
				fail("Exception expected because of missing content.");
			} catch (SaBasicException e) {
				assertNotNull(e.getMessage());
			}
			
			
		} finally {
			// Step 4. Delete document
			// do not handle exception, it is handled above
			deleteDocument(token, saveInfo);

			// cleanup - use finally here to be sure that the connection will be
			// logged off
			try {
				getConnector().logoff(token);
				token = 0;
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Silences deprecation warnings for the connector calls made in this method.
	 */
	@SuppressWarnings("deprecation")
	public void testExecuteHQLQueryMandant() {
		int token = 0;

		// 0.Logon
		try {
			token = getConnector().logon(getProperty("usermandant"),
					getProperty("mandantpass"), usertype,
					getProperty("mandant2"));

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		SaSaveInfo saveInfo = null;
		try {
			List<SaPropertyValue> saPropertyList = prepareMetadata("MultiMandant");

			// 0.1Create document
			createDocument("MultiMandant", token, saPropertyList);

			// 1. Write document content
			writeDocument(token);

			// 2. Store document
			saveInfo = storeDocument("MultiMandant", token);

			// 3. Execute query without result
			try {
				// A mandant-specific DDC must make executeHQLQuery throw SaSystemException.
				// Reaching fail() means the query unexpectedly succeeded.
				getConnector().executeHQLQuery(token, " from MultiMandant", null);
				fail("Mandant specific DDC is currently not supported by this method");
			} catch (SaSystemException e) {
				assertNotNull(e.getMessage());
			}

		}

		finally {
			// delete temporary document
			try {
				deleteDocument(token, saveInfo);

				// cleanup - use finally here to be sure that the connection will
				// be logged off
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testExecuteHQLQuery() {
		int token = 0;

		// 0.Logon
		try {
			token = getConnector().logon(getProperty("user"),
					getProperty("pass"), usertype, getProperty("mandant"));

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		// 0.1 Create document
		List<SaPropertyValue> saPropertyList = prepareMetadata("DefaultExample");
		createDocument("DefaultExample", token, saPropertyList);

		// 1. Write document content
		writeDocument(token);

		// 2. Store document
		SaSaveInfo saveInfo = storeDocument("DefaultExample", token);

		try {

			List query;
			// 3. Execute valid query
			try {
				query = getConnector().executeHQLQuery(token, " from DefaultExample", null);
				assertNotNull(query);
				assertTrue(query.size() > 0);
			} catch (SaSystemException e) {
				fail("Couldn't execute HQL query: " + e.getMessage());
			}


			try {
				// 3.1 attention to DDC lowercase ("from defaultexample");
				getConnector().executeHQLQuery(token, " from defaultexample", null);
				fail("DDC unknown - toLowerCase is necessary");
			} catch (SaSystemException e) {
				assertNotNull(e.getMessage());
			}
		} finally {
			// delete temporary document
			deleteDocument(token, saveInfo);

			// cleanup - use finally here to be sure that the connection will be
			// logged off
			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	public void testGetStringQueryResult() {

		int token = 0;

		// 0. Logon
		try {
			token = getConnector().logon(getProperty("usermandant"),
					getProperty("mandantpass"), usertype,
					getProperty("mandant2"));

			// work only if we got a token > 0
			assertTrue(token > 0);
		} catch (SaBasicException e1) {
			fail("Unexpected Exception thrown: " + e1.getMessage());
		}

		// 0.1 Create document
		List<SaPropertyValue> saPropertyList = prepareMetadata("MultiMandant");
		createDocument("MultiMandant", token, saPropertyList);

		// 1. Write document content
		writeDocument(token);

		// 2. Store document
		SaSaveInfo saveInfo = storeDocument("MultiMandant", token);

		try {

			List result = null;

			// OK at least one result
			try {
				result = getConnector().getStringQueryResult(token,
						"from MultiMandant");
				// The document stored above guarantees at least one row for this DDC.
				assertNotNull(result);
				assertTrue(result.size() >= 1);
			} catch (SaBasicException e) {
				fail("Couldn't get StringQueryResult: " + e.getMessage());
			}

			// OK one result
			try {
				// A filter on the stored document's SysRowId must match exactly one row, while the
				// unfiltered query above only needs at least one.
				result = getConnector().getStringQueryResult(token,
						("from MultiMandant where SYSROWID='"
								+ saveInfo.getSysRowId() + "'"));
				assertNotNull(result);
				assertEquals(1, result.size());
			} catch (SaBasicException e) {
				fail("Couldn't get StringQueryResult: " + e.getMessage());
			}

		} finally {
			// delete temporary document
			deleteDocument(token, saveInfo);

			// cleanup - use finally here to be sure that the connection will be
			// logged off
			try {
				getConnector().logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

}
