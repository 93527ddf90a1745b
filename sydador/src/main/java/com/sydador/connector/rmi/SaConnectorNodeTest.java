/*
 * Runs node, link and workspace operations of SaConnector against a live back end as JUnit 3 style
 * tests. setUp builds a fresh connector around the SaRMISystemApplication instance before each
 * test. Every test except the three workspace tests first calls textReader, which joins the lines
 * of a local text file into one string, and then slices that string into four 44-character ids
 * held in the instance fields. Each test then logs on for a session token, passes that token to
 * each connector call, and asserts on the returned ids, lists or maps. Only the two lock tests log
 * off, in a finally block.
 */
package com.sydador.connector.rmi;

import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaBasicException;
import com.sydador.exception.SaDDCException;
import com.sydador.exception.SaLockException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaPropertyValue;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Test for the node operations of SaConnector.
 */
public class SaConnectorNodeTest extends AbstractConnectorTest {

	/**
	 * Assigned anew in setUp before every test method, so the null start value is never used by a
	 * test.
	 */
	private SaConnector connector = null;
	/**
	 * The four id fields are overwritten by each test that reads the file. baseNode is the node
	 * whose children, backlinks and lock are checked.
	 */
	private String baseNode = "";
	/**
	 * Must be a backlink of baseNode once insertBacklink has run, and is the node whose hdoc
	 * lookup is expected to return baseHdoc.
	 */
	private String baseTwoNode = "";
	/**
	 * Passed to getHDocForLinks and getLinkedPropertyResultSet, and compared exactly with the
	 * result of getHDocForSysRowId for baseTwoNode.
	 */
	private String baseHdoc = "";
	/**
	 * Expected among the children of baseNode, and its path must contain "/BaseNode/ChildNode".
	 */
	private String childNode = "";
	// the properties file holds four consecutive ids of 44 characters each
	private final int border = 44;
	/**
	 * End of the second id: 44 * 2 = 88, so baseHdoc covers characters 44 to 87.
	 */
	private final int border1 = border * 2;
	/**
	 * End of the third id: 44 * 3 = 132.
	 */
	private final int border2 = border * 3;
	/**
	 * End of the fourth id: 44 * 4 = 176. The joined file text must be at least 176 characters
	 * long, or substring throws StringIndexOutOfBoundsException. Any characters past 176 are
	 * ignored.
	 */
	private final int border3 = border * 4;

	/**
	 * Hands the test name to the base class, as JUnit 3 style test cases need.
	 */
	public SaConnectorNodeTest(String testname) {
		super(testname);
	}

	@Override
	protected void setUp() throws Exception {
		// The base setUp runs before the connector is built, so whatever it prepares is in place
		// when the connector is created.
		super.setUp();
		
		SaRMISystemApplication sysConnector = SaRMISystemApplication.getInstance();
		// Each test gets its own SaConnector, but all of them wrap the object returned by
		// SaRMISystemApplication.getInstance.
		connector = new SaConnector(sysConnector);
		assertNotNull(connector);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Runs unlock, lock, unlock on baseNode. The first unlock is expected to succeed even when the
	 * node is not locked, so a lock left behind by an earlier run does not break the sequence.
	 */
	public void testLockNode() {
		// Starts at 0. If logon or the file read fails, fail throws before the second try is
		// entered, so the finally block below only runs once a token has been obtained.
		int token = 0;
		try {
			String liste = null;
			try {
				// If reading fails, fail throws AssertionFailedError right away, so the null liste
				// never reaches substring.
				liste = textReader();
			} catch (FileNotFoundException e1) {
				fail(e1.getMessage());
			} catch (IOException e1) {
				fail(e1.getMessage());
			}

			// Splits the joined text by fixed offsets. For example, four ids of 44 characters
			// each, one per line, join into 176 characters, and baseNode gets characters 0 to 43.
			this.baseNode = liste.substring(0, border);
			this.baseHdoc = liste.substring(border, border1);
			this.baseTwoNode = liste.substring(border1, border2);
			this.childNode = liste.substring(border2, border3);
			/* -- logon --- */
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));

			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}
		try {
			boolean lock = false;

			try {
				// The first unlock must return true whatever the current lock state is. A lock
				// exception is reported with its own message, apart from other connector errors.
				lock = connector.unlockNode(token, this.baseNode, "testjsrspace_nodes");
				assertTrue(lock);
			} catch (SaLockException e) { //because the unlock is allowed for every time
				fail("unlock is allowed for every time, no exception expected: " + e.getMessage());
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown during unlock Node: " + e.getMessage());
			}

			try {
				// Locks baseNode with the arguments 1 and true and expects true.
				lock = connector.lockNode(token, this.baseNode, "testjsrspace_nodes", 1, true);
				assertTrue(lock);
			} catch (SaBasicException e) {
				fail("Cannot lock Node: " + e.getMessage());
			}
			try {
				// Releases the lock taken just above, so the node ends the test unlocked.
				lock = connector.unlockNode(token, this.baseNode, "testjsrspace_nodes");
				assertTrue(lock);
			} catch (SaBasicException e) {
				fail("Cannot unlock Node: " + e.getMessage());
			}
		} finally {
			try {
				// Runs whether the lock steps pass or fail, because AssertionFailedError from fail
				// passes through the finally block.
				connector.logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Runs the same read, logon, unlock, lock, unlock and logoff sequence as testLockNode, with
	 * the same expectations.
	 */
	public void testUnlockNode() {
		int token = 0;
		try {
			String liste = null;
			try {
				liste = textReader();
			} catch (FileNotFoundException e1) {
				fail(e1.getMessage());
			} catch (IOException e1) {
				fail(e1.getMessage());
			}

			this.baseNode = liste.substring(0, border);
			this.baseHdoc = liste.substring(border, border1);
			this.baseTwoNode = liste.substring(border1, border2);
			this.childNode = liste.substring(border2, border3);
			/* -- logon --- */
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));

			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}
		try {
			boolean lock = false;

			try {
				lock = connector.unlockNode(token, this.baseNode, "testjsrspace_nodes");
				assertTrue(lock);
			} catch (SaLockException e) { //because the unlock is allowed for every time
				fail("unlock is allowed for every time, no exception expected: " + e.getMessage());
			} catch (SaBasicException e) {
				fail("Unexpected Exception thrown during unlock Node: " + e.getMessage());
			}

			try {
				lock = connector.lockNode(token, this.baseNode, "testjsrspace_nodes", 1, true);
				assertTrue(lock);
			} catch (SaBasicException e) {
				fail("Cannot lock Node: " + e.getMessage());
			}
			try {
				lock = connector.unlockNode(token, this.baseNode, "testjsrspace_nodes");
				assertTrue(lock);
			} catch (SaBasicException e) {
				fail("Cannot unlock Node: " + e.getMessage());
			}
		} finally {
			try {
				connector.logoff(token);
			} catch (SaBasicException e) {
				fail(e.getMessage());
			}
		}
	}
	
	/**
	 * Inserts a backlink from baseNode to baseTwoNode, then expects getBackLinks of baseNode to
	 * list baseTwoNode.
	 */
	public void testGetBackLinks() {

		String liste = null;
		try {
			liste = textReader();
		} catch (FileNotFoundException e1) {
			fail(e1.getMessage());
		} catch (IOException e1) {
			fail(e1.getMessage());
		}

		this.baseNode = liste.substring(0, border);
		this.baseHdoc = liste.substring(border, border1);
		this.baseTwoNode = liste.substring(border1, border2);
		this.childNode = liste.substring(border2, border3);

		int token = 0;
		// Only SaSystemException and SaAuthenticationException are caught around logon in this
		// test.
		try {
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		}
		try {
			// Unlike the other connector calls, insertBacklink takes the two node ids first and
			// the token last. The returned id must be positive.
			int link = connector.insertBacklink(baseNode, baseTwoNode, "testjsrspace_nodes", token);
			assertNotNull(link);
			assertTrue(link > 0);

			String[] links = connector.getBackLinks(token, baseNode, "testjsrspace_nodes");
			boolean childistrue = false;

			// Scans the whole array without stopping and matches ignoring case. An empty array
			// leaves the flag false and fails the assertion.
			for (String wrk : links) {
				if (wrk.equalsIgnoreCase(this.baseTwoNode)) {
					childistrue = true;
				}
			}
			assertTrue(childistrue);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		}

	}

	/**
	 * Performs the same steps and checks as testGetBackLinks: insert the backlink, then find
	 * baseTwoNode among the backlinks of baseNode.
	 */
	public void testInsertBacklink() {

		String liste = null;
		try {
			liste = textReader();
		} catch (FileNotFoundException e1) {
			fail(e1.getMessage());
		} catch (IOException e1) {
			fail(e1.getMessage());
		}

		this.baseNode = liste.substring(0, border);
		this.baseHdoc = liste.substring(border, border1);
		this.baseTwoNode = liste.substring(border1, border2);
		this.childNode = liste.substring(border2, border3);

		int token = 0;
		try {
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		}
		try {
			int link = connector.insertBacklink(baseNode, baseTwoNode, "testjsrspace_nodes", token);
			assertNotNull(link);
			assertTrue(link > 0);

			String[] links = connector.getBackLinks(token, baseNode, "testjsrspace_nodes");
			boolean childistrue = false;

			for (String wrk : links) {
				if (wrk.equalsIgnoreCase(this.baseTwoNode)) {
					childistrue = true;
				}
			}
			assertTrue(childistrue);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		}

	}

	/**
	 * Logon and getChilds share one try block, so any SaBasicException from either call fails the
	 * test with the same message.
	 */
	public void testGetChilds() {
		String liste = null;
		try {
			liste = textReader();
		} catch (FileNotFoundException e1) {
			fail(e1.getMessage());
		} catch (IOException e1) {
			fail(e1.getMessage());
		}

		this.baseNode = liste.substring(0, border);
		this.baseHdoc = liste.substring(border, border1);
		this.baseTwoNode = liste.substring(border1, border2);
		this.childNode = liste.substring(border2, border3);

		int token = 0;
		try {
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));
			assertTrue(token > 0);
			String[] child = connector.getChilds(token, baseNode, "testjsrspace_nodes");

			boolean childistrue = false;

			// Passes if any returned child id equals childNode, ignoring case.
			for (String wrk : child) {
				if (wrk.equalsIgnoreCase(this.childNode)) {
					childistrue = true;
				}
			}
			assertTrue(childistrue);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}

	}

	/**
	 * First confirms that childNode is a child of baseNode, then checks the path returned for
	 * childNode.
	 */
	public void testGetPath() {
		String liste = null;
		try {
			liste = textReader();
		} catch (FileNotFoundException e1) {
			fail(e1.getMessage());
		} catch (IOException e1) {
			fail(e1.getMessage());
		}

		this.baseNode = liste.substring(0, border);
		this.baseHdoc = liste.substring(border, border1);
		this.baseTwoNode = liste.substring(border1, border2);
		this.childNode = liste.substring(border2, border3);

		int token = 0;
		try {
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));
			assertTrue(token > 0);

			String[] child = connector.getChilds(token, baseNode, "testjsrspace_nodes");

			boolean childistrue = false;

			for (String wrk : child) {
				if (wrk.equalsIgnoreCase(this.childNode)) {
					childistrue = true;
				}
			}
			assertTrue(childistrue);

			List<String> list = connector.getPath(token, childNode, "testjsrspace_nodes");
			assertNotNull(list);
		    String result = list.toString();
			// Matches on the list's string form rather than on one element. A standard list prints
			// as "[a, b]", so "[/BaseNode/ChildNode]" passes, and so does any element that
			// contains the text.
			assertTrue(result.contains("/BaseNode/ChildNode"));
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}
	}
	
	/**
	 * Reads the whole file line by line and joins the lines with nothing between them. The caller
	 * then splits the result by fixed 44-character offsets.
	 */
	protected String textReader() throws FileNotFoundException, IOException {

		FileReader fileIn = null;
		//Um aus einer Datei zu lesen, brauchst du einen FileReader.
		fileIn = new FileReader("C://nodepropertie.txt");
		BufferedReader buff = new BufferedReader(fileIn);
		//Lesen aus einem String und diesen nachher verwenden
		String tmp = "";
		String liste = "";
		// readLine strips line terminators, so ids placed on separate lines end up directly next
		// to each other in liste.
		while ((tmp = buff.readLine()) != null) {
			liste = liste.concat(tmp);
		}
		// Closing the BufferedReader also closes the FileReader it wraps. The second close follows
		// that.
		buff.close();
		fileIn.close();
		return liste;
	}
	
	/**
	 * Repeats the backlink insert and check, then expects getHDocForLinks for baseHdoc to return a
	 * non-null list. The list's contents are not checked.
	 */
	public void testGetHDocForLinks() {
		String liste = null;
		try {
			liste = textReader();
		} catch (FileNotFoundException e1) {
			fail(e1.getMessage());
		} catch (IOException e1) {
			fail(e1.getMessage());
		}

		this.baseNode = liste.substring(0, border);
		this.baseHdoc = liste.substring(border, border1);
		this.baseTwoNode = liste.substring(border1, border2);
		this.childNode = liste.substring(border2, border3);

		int token = 0;
		try {
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		}
		try {
			int link = connector.insertBacklink(baseNode, baseTwoNode, "testjsrspace_nodes", token);
			assertNotNull(link);
			assertTrue(link > 0);

			String[] links = connector.getBackLinks(token, baseNode, "testjsrspace_nodes");
			boolean childistrue = false;

			for (String wrk : links) {
				if (wrk.equalsIgnoreCase(this.baseTwoNode)) {
					childistrue = true;
				}
			}
			assertTrue(childistrue);
			// This call and the later hdoc calls can also throw SaDDCException, which is caught
			// below.
			List<String> list = connector.getHDocForLinks(token, baseHdoc, "testjsrspace_nodes");
			assertNotNull(list);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		} catch (SaDDCException e) {
			fail(e.getMessage());
		}
	}

	/**
	 * After the backlink check, the hdoc found for baseTwoNode must equal baseHdoc exactly. Unlike
	 * the id checks in the loops, this comparison is case-sensitive.
	 */
	public void testGetHDocForSysRowId() {
		String liste = null;
		try {
			liste = textReader();
		} catch (FileNotFoundException e1) {
			fail(e1.getMessage());
		} catch (IOException e1) {
			fail(e1.getMessage());
		}

		this.baseNode = liste.substring(0, border);
		this.baseHdoc = liste.substring(border, border1);
		this.baseTwoNode = liste.substring(border1, border2);
		this.childNode = liste.substring(border2, border3);

		int token = 0;
		try {
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		}
		try {
			int link = connector.insertBacklink(baseNode, baseTwoNode, "testjsrspace_nodes", token);
			assertNotNull(link);
			assertTrue(link > 0);

			String[] links = connector.getBackLinks(token, baseNode, "testjsrspace_nodes");
			boolean childistrue = false;

			for (String wrk : links) {
				if (wrk.equalsIgnoreCase(this.baseTwoNode)) {
					childistrue = true;
				}
			}
			assertTrue(childistrue);
			String list = connector.getHDocForSysRowId(token, baseTwoNode, "testjsrspace_nodes");
			assertNotNull(list);
			assertEquals(list, this.baseHdoc);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		} catch (SaDDCException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * Repeats the backlink insert and check, then expects a non-null property map for baseHdoc.
	 * The map's entries are not inspected.
	 */
	public void testGetLinkedPropertyResultSet() {
		String liste = null;
		try {
			liste = textReader();
		} catch (FileNotFoundException e1) {
			fail(e1.getMessage());
		} catch (IOException e1) {
			fail(e1.getMessage());
		}

		this.baseNode = liste.substring(0, border);
		this.baseHdoc = liste.substring(border, border1);
		this.baseTwoNode = liste.substring(border1, border2);
		this.childNode = liste.substring(border2, border3);

		int token = 0;
		try {
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));
			assertTrue(token > 0);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		}
		try {
			int link = connector.insertBacklink(baseNode, baseTwoNode, "testjsrspace_nodes", token);
			assertNotNull(link);
			assertTrue(link > 0);

			String[] links = connector.getBackLinks(token, baseNode, "testjsrspace_nodes");
			boolean childistrue = false;

			for (String wrk : links) {
				if (wrk.equalsIgnoreCase(this.baseTwoNode)) {
					childistrue = true;
				}
			}
			assertTrue(childistrue);
			Map<String, SaPropertyValue> test = connector.getLinkedPropertyResultSet(token, baseHdoc, "testjsrspace_nodes");
			assertNotNull(test);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		} catch (SaDDCException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * Needs no file ids. It only needs a workspace named testjsrspace to exist under "workspaces"
	 * and to return a non-empty hdoc.
	 */
	public void testGetWorkspaceHDoc() {
		int token = 0;
		try {
			/* -- logon --- */
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));

			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}
		try {
			String hDoc = connector.getWorkspaceHDoc(token, "testjsrspace", "workspaces");
			assertNotNull(hDoc);
			assertTrue(hDoc.length() > 0);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		} catch (SaDDCException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * Passes if any returned workspace name equals testjsrspace, ignoring case.
	 */
	public void testGetWorkspaceNames() {
		int token = 0;
		try {
			/* -- logon --- */
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));

			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}
		try {
			String[] sWrksnames = connector.getWorkspaceNames(token, "workspaces");
			assertNotNull(sWrksnames);
			boolean wrkistrue = false;
			for (String wrk : sWrksnames) {
				if (wrk.equalsIgnoreCase("testjsrspace")) {
					wrkistrue = true;
				}
			}
			assertTrue(wrkistrue);
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		} catch (SaDDCException e) {
			fail(e.getMessage());
		}
	}
	
	public void testGetWorkspaces() {
		int token = 0;
		try {
			/* -- logon --- */
			token = connector.logon(getProperty("user"), getProperty("pass"), usertype, getProperty("mandant"));

			assertTrue(token > 0);
		} catch (SaBasicException e) {
			fail("Unexpected Exception thrown: " + e.getMessage());
		}
		try {
			List<Map<String, String>> sWrksnames = connector.getWorkspaces(token, "workspaces");
			assertNotNull(sWrksnames);
			
			// Searches the printed form of the whole list, so the name may appear in any key or
			// value of any map.
			String wrk = sWrksnames.toString();
			assertTrue(wrk.contains("testjsrspace"));
		} catch (SaSystemException e) {
			fail(e.getMessage());
		} catch (SaAuthenticationException e) {
			fail(e.getMessage());
		} catch (SaDDCException e) {
			fail(e.getMessage());
		}
	}
	
}
