package com.sydador.connector.rmi;

import com.sydador.constants.SaConstants;
import com.sydador.exception.SaBasicException;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.jni.SaJNIValue;
import com.sydador.rmi.SaContentStream;
import com.sydador.rmi.SaPropertyValueImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Abstract TestCase for all other TestCases
 * <p>
 * AbstractConnectorTest loads the test configuration and creates an SaConnector
 * 
 */
public abstract class AbstractConnectorTest extends TestCase {

	/**
	 * System property naming an external config file; when set, that file replaces the classpath
	 * defaults entirely, and a missing or unreadable file fails the test.
	 */
	private static final String SYS_PROPS_KEY = "com.sydador.connector.test.properties";
	/**
	 * Classpath resource loaded only when SYS_PROPS_KEY is unset; if it is absent too, props stays
	 * empty and every getProperty returns null.
	 */
	private static final String IMPL_PROPS = "config/basis_connector_test.properties";

	/** username */
	protected static final String USERNAME = "user";
	/** password */
	protected static final String PASSWORD = "pass";
	/** password for mandant logon */
	protected static final String MANDANTPASSWORD = "mandantpass";
	/** username for mandant logon */
	protected static final String USERMANDANT = "usermandant";

	protected static final String MANDANTDDC = "MultiMandant";
	/** mandant for test */
	protected static final String MANDANT = "mandant";
	/** second mandant for test */
	protected static final String MANDANT2 = "mandant2";
	/** path to nodepropertie */
	protected static final String PROPERTIEFILE = "C://nodepropertie.txt";
	/** default DDC of test database */
	protected static final String DEFAULT_DDC = "DefaultExample";

	/** name of the TestWorksapce */
	protected static final String TEST_WORKSPACE_DDC = "testjsrspace_nodes";

	protected static final String WRKS_NODE = "testjsrspace_nodes";
	protected static final String WRKSNAME = "testjsrspace";
	protected static final String WRKSTABLE = "workspaces";

	/** size of a document */
	protected static final String DOCSIZE = "docsize";

	/** hdoc to read from */
	protected static final String READDOC_HDOC = "readdocid";

	/** sysrowid to read from */
	protected static final String READDOC_SYSROWID = "readdocsysrowid";

	/** max size of document to read */
	protected static final String MAX_DOC = "maxdoc";

	/** user type of test user */
	protected static final String USERTYPE = "usertype";

	/**
	 * Keys for the large document sizes, read through getProperty; the values are byte counts
	 * given as strings.
	 */
	protected static final String LARGE_DOCUMENT_INIT_BYTES = "largecontentsizeinit";
	protected static final String LARGE_DOCUMENT_INCREMENT_BYTES = "largecontentsizeincrement";
	protected static final String LARGE_DOCUMENT_MAX_BYTES = "largecontentsizemax";
	/**
	 * Fixed chunk size, 100 * 1024 = 102400 bytes, independent of the configured large document
	 * sizes.
	 */
	protected static final int LARGE_DOCUMENT_CHUNK_SIZE_BYTES = 100 * 1024;

	/** config params */
	private static Properties props = null;

	/** hdocs which has to be deleted at the end */
	protected static List<String> deleteHdoc = new ArrayList<String>();

	/** default Usertype */
	protected static int usertype = 3;



	/** Name of the Metadatafield of the TestDDC */
	protected static final String FIELD_NAME = "sDocName";
	/** Value of the metadata that should be set */
	protected static final String FIELD_VALUE = "Larix Connector Test Data";

	protected static final String COMMENT_FIELD = "sComment";
	protected static final String COMMENT_VALUE = "Larix Connector MetaData";

	private SaConnector connector = null;



	/**
	 * Constructor
	 * 
	 * @param testname
	 *            name of test
	 */
	public AbstractConnectorTest(String testname) {
		super(testname);
	}

	/**
	 * initialize properties
	 */
	private static void init() {
		// Use system property to lookup config
		String implProp = System.getProperty(SYS_PROPS_KEY);
		// Only an explicitly set path is checked for existence; an unset property falls through to
		// the defaults below.
		if (null != implProp) {
			File implPropFile = new File(implProp);
			if (implPropFile.exists()) {
				props = new Properties();
				try {
					// The stream opened here is never closed.
					props.load(new java.io.FileInputStream(implPropFile));
				} catch (java.io.IOException e) {
					fail("Unable to load config file: " + implProp + " " + e.toString());
				}
			} else {
				fail("File does not exist: " + implProp);
			}
		}

		// is sys prop not set, use defaults
		if (props == null) {
			props = new Properties();

			InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(IMPL_PROPS);
			// A missing resource is not an error: tests then run with empty properties.
			if (null != is) {
				try {
					props.load(is);
				} catch (java.io.IOException e) {
					fail("Exception reading " + IMPL_PROPS + ": " + e.toString());
				}
			}
		}

		if (getProperty(USERTYPE) != null) {
			// A non-numeric value throws NumberFormatException out of setUp; zero or a negative
			// value falls back to 3.
			usertype = Integer.parseInt(getProperty(USERTYPE));
			if (usertype <= 0)
				usertype = 3;
		}

	}

	/**
	 * get a property with the given key
	 * 
	 * @param name
	 *            name of the key
	 * @return value of the key
	 */
	protected static String getProperty(String name) {
		// Throws NullPointerException if called before init has run, since props starts as null.
		return props.getProperty(name);
	}

	/**
	 * Sets up the fixture, i.e. calling the init() method and creating the
	 * connector. This method is called before a test is executed.
	 * 
	 * @see AbstractConnectorTest#init()
	 */
	@Override
	protected void setUp() throws Exception {

		super.setUp();

		// init must run before the connector is built so static properties and usertype are in
		// place for the test.
		init();
		SaRMISystemApplication sysConnector = SaRMISystemApplication.getInstance();
		// Every test gets a fresh SaConnector, but the underlying SaRMISystemApplication is a
		// shared instance.
		setConnector(new SaConnector(sysConnector));
		assertNotNull(connector);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Asserts that the returned info carries both an hdoc and a sysrowid; on SaBasicException the
	 * test fails, so the trailing printStackTrace never runs.
	 */
	protected SaSaveInfo createDocument(String ddcName, int token, List<SaPropertyValue> saPropertyList) {
		SaSaveInfo info = null;
		try {
			info = connector.createDocument(token, ddcName, saPropertyList);
			assertNotNull(info);
			assertNotNull(info.getHdoc());
			assertNotNull(info.getSysRowId());

		} catch (SaBasicException e) {
			fail(e.getMessage());
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Prepares an object that contains the metadata for the test document
	 * 
	 * @param ddcName
	 *            the ddc name to use
	 * @return list of metadata
	 */
	protected List<SaPropertyValue> prepareMetadata(String ddcName) {
		List<SaPropertyValue> saPropertyList = new ArrayList<SaPropertyValue>(2);
		SaPropertyValue saPropertyValue = new SaPropertyValueImpl(ddcName, FIELD_NAME);
		((SaPropertyValueImpl) saPropertyValue).addValue(new SaJNIValue(FIELD_VALUE, SaConstants.FT_STRING));
		saPropertyList.add(saPropertyValue);
		saPropertyValue = new SaPropertyValueImpl(ddcName, COMMENT_FIELD);
		((SaPropertyValueImpl) saPropertyValue).addValue(new SaJNIValue(COMMENT_VALUE, SaConstants.FT_STRING));
		saPropertyList.add(saPropertyValue);
		return saPropertyList;
	}

	/**
	 * small helper, that stores a document via the connector
	 * 
	 * @param ddcName
	 *            ddc_name which is used to store the document
	 * @param token
	 *            token from getToken
	 * @return SaSaveInfo for the document
	 */
	protected SaSaveInfo storeDocument(String ddcName, int token) {
		return storeDocument(ddcName, token, true);
	}

	protected SaSaveInfo storeDocument(String ddcName, int token, boolean isNew) {
		SaSaveInfo info = null;
		try {
			// Stores with a fixed comment and null content argument; the sysrowid must be
			// non-empty, not merely non-null.
			info = connector.storeDocument(token, isNew, 1, "test 4 store doc", ddcName, null);
			assertNotNull(info);
			assertNotNull(info.getHdoc());
			assertNotNull(info.getSysRowId());
			assertTrue(info.getSysRowId().length() > 0);

		} catch (SaBasicException e) {
			fail(e.getMessage());
		}
		return info;
	}

	/**
	 * writes the default test file as document content
	 * 
	 * @param token
	 *            token to write with
	 */
	protected void writeDocument(int token) {
		writeDocument(token, "test.txt");
	}

	/**
	 * writes the given test file as document content
	 * 
	 * @param token
	 *            token to write with
	 * @param fileName
	 *            name of the file in the test data directory
	 */
	protected void writeDocument(int token, String fileName) {
		// Keeps the suffix from the first dot, so "test.txt" gives ".txt" and "a.b.txt" gives
		// ".b.txt"; a name without a dot throws StringIndexOutOfBoundsException.
		String appendix = fileName.substring(fileName.indexOf("."));
		// Relative to the working directory: test/test_data/<fileName>.
		String pathToTestData = "test" + File.separator + "test_data" + File.separator + fileName;

		SaContentStream content = getContentCharacter(pathToTestData);
		// Every upload uses the same server-side name with the source extension, e.g.
		// larixConnectorTest.txt.
		String newFileName = "larixConnectorTest" + appendix;

		boolean writeLastBuffer;
		int bufferSize;
		final int defaultSize = 1048576;
		byte[] buffer = new byte[defaultSize];

		writeLastBuffer = false;
		try {
			do {
				// A full 1 MiB read marks a middle chunk; any shorter read, including -1 at end of
				// stream, ends the loop after one final write.
				bufferSize = content.read(buffer);
				// A file whose size is an exact multiple of 1048576 ends with an extra read of -1,
				// which sends an empty last chunk.
				writeLastBuffer = (bufferSize < defaultSize) ? true : false;
				// if not last buffer send buffer
				if (!writeLastBuffer) {

					try {
						// Full buffer is sent as is; since it is reused, the connector must
						// consume it before the next read overwrites it.
						connector.writeDocument(token, newFileName, buffer, writeLastBuffer);
					} catch (SaBasicException e) {
						fail("error writing content: " + e.getMessage());
					}

				} else {
					// When buffer < defaultSize, i.e. it is last buffer, only
					// the bytes actually read are copied into another array so
					// that stale buffer contents aren't sent
					byte[] lastBuffer;
					// Covers -1 from end of stream as well as 0, so a negative length never
					// reaches arraycopy.
					if (bufferSize <= 0) {
						lastBuffer = new byte[0];
					} else {
						lastBuffer = new byte[bufferSize];
						System.arraycopy(buffer, 0, lastBuffer, 0, bufferSize);
					}
					try {
						connector.writeDocument(token, newFileName, lastBuffer, writeLastBuffer);
					} catch (SaBasicException e) {
						fail("error writing content: " + e.getMessage());
					}
				}

			} while (!writeLastBuffer);
		} catch (IOException e) {
			fail("can't read buffer" + e.getMessage());
		}

	}

	/**
	 * return a contentstream for the given path
	 * 
	 * @param pathToTestData
	 *            path where to tget the stream
	 * @return SaContentStream
	 */
	protected SaContentStream getContentCharacter(String pathToTestData) {
		SaContentStream contentStream = null;
		try {
			contentStream = new SaContentStream(new java.io.FileInputStream(pathToTestData), pathToTestData);
		} catch (FileNotFoundException e) {
			fail("Couldn't find file: " + pathToTestData + ", " + e.getMessage());
			e.printStackTrace();
		}
		return contentStream;
	}

	/**
	 * small helper that deletes a document via the connector
	 * 
	 * @param token
	 *            token to delete document
	 * @param info
	 *            SaSaveInfo of the document
	 */
	protected void deleteDocument(int token, SaSaveInfo info) {
		try {
			// Delete mode is fixed at 2, not taken from getDeleteMode.
			connector.deleteDocument(token, 2, info.getHdoc());
		} catch (SaBasicException e) {
			fail("delete document failed: " + e.getMessage());
		}
	}

	/**
	 * getter for the connector
	 * 
	 * @return SaConnector
	 */
	protected SaConnector getConnector() {
		return connector;
	}

	/**
	 * setter for the connector
	 * 
	 * @param saConnector
	 *            Saconnector which should be set
	 */
	private void setConnector(SaConnector saConnector) {
		connector = saConnector;
	}


}
