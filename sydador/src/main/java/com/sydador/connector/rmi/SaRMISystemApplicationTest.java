/*
 * Runs JUnit 3 style tests against a running broker through the singleton RMI system connector.
 * setUp fetches the shared instance via the no-argument getInstance, which reads the broker host
 * and port from the server config and looks up the remote command object. Each test then calls one
 * delegating method and checks the returned data for known classes, fields, settings and ACLs.
 * Because the connector is a static singleton, state such as cached field descriptions, the event
 * reply port and a reset carries across tests in the same JVM.
 */
package com.sydador.connector.rmi;

import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaFilterValue;
import com.sydador.jni.SaJNIFilterValue;
import com.sydador.rmi.SaRMIEventFilter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Class SaRMISystemApplicationTest.
 */
public class SaRMISystemApplicationTest extends AbstractConnectorTest {

	/** The sys connector. */
	private SaRMISystemApplication sysConnector = null;

	/**
	 * Instantiates a new sa rmi system application test.
	 * 
	 * @param testname
	 *            the testname
	 */
	public SaRMISystemApplicationTest(String testname) {
		super(testname);
	}

	/**
	 * @see com.sydador.connector.rmi.AbstractConnectorTest#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The same object comes back for every test unless reset cleared the static instance. In
		// that case a new registry lookup and settings load happen here, and any failure surfaces
		// as SaSystemException from setUp.
		sysConnector = SaRMISystemApplication.getInstance();
	}

	/**
	 * @see com.sydador.connector.rmi.AbstractConnectorTest#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#startEventHandling()}.
	 */
	public void testStartEventHandling() {
		assertNotNull(sysConnector);
		// Create a deletion Filter for Documents
		String sDocNameValue = "Document name for addListener test for deletion filter set";
		//Prepare the filter criteria
		SaFilterValue[] sFilter = new SaFilterValue[1];
		// The filter criterion pairs the field name sDocName with a document name value, and the
		// event filter built from it is scoped to the MultiMandant class.
		sFilter[0] = new SaJNIFilterValue("sDocName", sDocNameValue);
		// Prepare the note to filter on
		SaEventFilter cndFilter = new SaRMIEventFilter(sFilter,
				"MultiMandant", 5);
		try {
			// The filter is registered before event handling starts. startEventHandling tries
			// reply ports upward from the configured replyport until a registry binds, then
			// registers a shutdown hook and the event connection.
			sysConnector.setEventFilter(cndFilter);
			// Start event objects
			sysConnector.startEventHandling();
			// Remove filter
			sysConnector.removeEventFilter(cndFilter);
		}
		catch (RemoteException e) {
			fail("Set Event filter failed" + e.getMessage());
		}
		catch (SaSystemException e) {
			fail("Start Eventhandling failed" + e.getMessage());
		}
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#getFieldDescriptions(java.lang.String, java.lang.String)}
	 * .
	 */
	public void testGetFieldDescriptions() {
		assertNotNull(sysConnector);

		SaFieldDescription[] fields = null;
		try {
			// Results are cached per mandant and class, and field types FT_TEXT_RETR and
			// FT_UNI_RET are dropped, so only data fields are checked below. A RemoteException is
			// only printed, so a failure shows up at the assertNotNull that follows.
			fields = sysConnector.getFieldDescriptions("MultiMandant", getProperty("mandant"));
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}

		assertNotNull(fields);
		assertTrue(fields.length > 0);
		List<String> fieldList = new ArrayList<String>(fields.length);
		for (SaFieldDescription field : fields) {
			fieldList.add(field.getName());
		}
		assertTrue("field sDocName expected", fieldList.contains("sDocName"));
		assertTrue("field sComment expected", fieldList.contains("sComment"));
		assertTrue("field iDocNr expected", fieldList.contains("iDocNr"));
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#loadDDCNames(java.lang.String)}.
	 */
	public void testLoadDDCNames() {
		assertNotNull(sysConnector);
		try {
			String[] sDDC = sysConnector.loadDDCNames(getProperty("mandant"));
			assertNotNull(sDDC);
			boolean ddcistrue = false;
			for (String ddc : sDDC) {
				// Matching ignores case, so the check accepts any capitalisation of the class
				// name.
				if (ddc.equalsIgnoreCase("MultiMandant")) {
					ddcistrue = true;
				}
			}
			assertTrue(ddcistrue);
		}
		catch (RemoteException e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#loadSettings()}.
	 */
	public void testLoadSettings() {
		assertNotNull(sysConnector);
		try {
			Properties properties = sysConnector.loadSettings();
			assertNotNull(properties);
			assertTrue(properties.size() > 0);

			// The no-argument loadSettings reads the ApplicationServer section, which should hold
			// dbdriver but not Key. The System section is expected to carry Key, as checked
			// further down.
			String dbdriver = properties.getProperty("dbdriver");
			assertNotNull(dbdriver);
			String key = properties.getProperty("Key");
			assertNull(key);
		}
		catch (RemoteException e) {
			fail("loadSettings failed: " + e.getMessage());
		}
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#loadSettings(java.lang.String)}.
	 */
	public void testLoadSettingsString() {
		assertNotNull(sysConnector);
		try {
			Properties properties = sysConnector.loadSettings("ApplicationServer");

			assertNotNull(properties);
			assertTrue(properties.size() > 0);

			String dbType = properties.getProperty("dbtype");
			assertNotNull(dbType);

			properties = sysConnector.loadSettings("System");

			assertNotNull(properties);
			assertTrue(properties.size() > 0);

			String key = properties.getProperty("Key");
			assertNotNull(key);
			assertTrue(key.length() > 0);

			// An unknown section name is expected to produce an empty Properties object rather
			// than null or an exception.
			properties = sysConnector.loadSettings("gibtsnich");
			assertNotNull(properties);
			assertEquals(0, properties.size());
		}
		catch (RemoteException e) {
			fail("loadSettings failed: " + e.getMessage());
		}
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#getHibernateEntitymap()}.
	 */
	public void testGetHibernateEntitymap() {
		assertNotNull(sysConnector);
		try {
			Map<String, String> hibernate = sysConnector.getHibernateEntitymap();
			assertNotNull(hibernate);
			assertTrue(hibernate.size() > 0);

			Collection<String> list = hibernate.values();
			assertNotNull(list);

			assertTrue("XREVISE", list.contains("XREVISE"));

		}
		catch (RemoteException e) {
			fail("getHibernateEntityMap failed" + e.getMessage());
		}
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#executeQuery(java.lang.String, java.util.List)}.
	 */
	public void testExecuteQuery() {
		assertNotNull(sysConnector);
		fail("not yet implemented");
	}

	/**
	 * Test method for
	 * {@link com.sydador.connector.rmi.SaRMISystemApplication#getAllACLs(java.lang.String)}.
	 */
	public void testGetAllACLs() {
		assertNotNull(sysConnector);
		try {
			List<String> sAcl = sysConnector.getAllACLs(getProperty("mandant"));
			assertNotNull(sAcl);

			assertTrue(sAcl.size() > 0);
			boolean aclistrue = false;
			for (String acl : sAcl) {
				if (acl.equalsIgnoreCase("modify")) {
					aclistrue = true;
				}
			}
			assertTrue(aclistrue);

		}
		catch (RemoteException e) {
			fail("getAllACLs failed: " + e.getMessage());
		}
	}

	/**
	 * Test reset.
	 */
	public void testReset() {
		assertNotNull(sysConnector);
		try {
			// reset nulls both the command reference and the static instance. Later calls on this
			// object then throw RemoteException("Missing connections") from the guarded methods,
			// and the next getInstance builds a fresh connection.
			sysConnector.reset();
			assertNull(sysConnector.getSaSystemCommand());
		}
		catch (RuntimeException e) {
			fail("reset failed: " + e.getMessage());
		}
	}
}
