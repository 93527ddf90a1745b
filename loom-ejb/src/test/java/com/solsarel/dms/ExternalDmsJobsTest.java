/*
 * Tests DMSManagerImpl and DocumentManagerImpl against external document systems run inside the
 * test: the Larix broker (SydadorBroker), the EASY archive reached through EEXHelper, and a
 * SharepointServer. One broker serves every test in the class, and the Larix client is pointed at
 * it by a sydador.properties file in a directory named by the sydador.config system property. The
 * sharepoint test sets its connection settings as system properties and clears them afterwards.
 * Its upload and download go through the request and response proxies of DmsHttpTestBase.
 */
package com.solsarel.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.dms.beans.impl.DMSManagerImpl;
import com.solsarel.dms.beans.impl.DocumentManagerImpl;
import com.solsarel.dms.eex.EEXHelper;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.LarixDocumentConnector;
import com.solsarel.dms.larix.LarixHelper;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;
import com.sydador.connector.SaClassicConnector;

import de.easy.e3.comps.ejb.SecurityContextVO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sharepoint.SharepointServer;
import stubs.sydador.SydadorBroker;

/**
 * The Larix content connector: schemas and fields of the
 * external document systems (the Larix broker stand-in, the EASY archive stand-in) and the
 * SharePoint storage of process documents (the SharePoint stand-in).
 */
public class ExternalDmsJobsTest extends DmsHttpTestBase {

	/**
	 * Shared by every test in the class: started once before them and stopped once after them.
	 */
	private static SydadorBroker broker;

	/** the broker with its shipped settings (they know the user of larix-user/-pw/-client), found through sydador.properties */
	@BeforeClass
	public static void startBroker() throws Exception {
		int port;
		// Binding to port 0 on loopback lets the system pick a free port. The socket is closed
		// when the try block ends, so the broker can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		broker = SydadorBroker.start(SydadorBroker.defaultConfig(), port);
		File dir = Files.createTempDirectory("sydador").toFile();
		Properties client = new Properties();
		client.setProperty("brokerhost", "localhost");
		client.setProperty("port", String.valueOf(port));
		// nextInt(9000) yields 0 to 8999, so the reply port falls between 30000 and 38999.
		client.setProperty("replyport", String.valueOf(30000 + new java.util.Random().nextInt(9000)));
		try (OutputStream out = new FileOutputStream(new File(dir, "sydador.properties"))) {
			client.store(out, null);
		}
		// Set only after the file is written, so any client that reads the property finds a
		// complete file. The property stays set for the rest of the JVM.
		System.setProperty("sydador.config", dir.getPath());
	}

	@AfterClass
	public static void stopBroker() {
		broker.stop();
	}

	@Test
	public void larixSchemataAndTheirFields() throws Exception {
		DMSManagerImpl dms = bean(DMSManagerImpl.class);

		// DefaultExample is a schema of the broker's default configuration, the same one the
		// connector test writes into.
		assertTrue(dms.getSchemata(DMSManagerImpl.strDMS_SYDADOR).contains("DefaultExample"));
		WSEntity fields = dms.getFormFields(DMSManagerImpl.strDMS_SYDADOR, "DefaultExample");
		assertNotNull(fields.getPropertyByName("sDocName"));
		assertNotNull(fields.getPropertyByName("iDocNr"));
	}

	@Test
	public void larixConnectorDocumentReadsItsBytesFromTheBroker() throws Exception {
		SaClassicConnector connector = LarixHelper.logon(LarixHelper.strDEFAULT_LARIX_USER, LarixHelper.strDEFAULT_LARIX_PW, 3,
				LarixHelper.strDEFAULT_LARIX_CLIENT);
		Properties fields = new Properties();
		fields.setProperty("sDocName", "contract");
		// Stores the bytes in schema DefaultExample with sDocName set. The returned handle from
		// getHdoc becomes the uid of the LarixDocumentConnector below.
		String hdoc = LarixHelper.createDocument(connector, "DefaultExample", new ByteArrayInputStream("in larix".getBytes(StandardCharsets.UTF_8)),
				"contract.txt", fields).getHdoc();
		LarixHelper.logoff(connector);
		LarixDocumentConnector larix = new LarixDocumentConnector();
		larix.setUid(hdoc);
		BlobDocument document = new BlobDocument();
		document.setName("contract.txt");
		document.setDocumentConnector(larix);
		document.setDiscriminatorClass(LarixDocumentConnector.class);
		DocumentManagerImpl documentManager = bean(DocumentManagerImpl.class);
		// The connector is persisted before the document that refers to it. The manager then reads
		// the content back through the broker by that uid.
		InjectionHelper.entityManager.persist(larix);
		InjectionHelper.entityManager.persist(document);

		assertEquals("in larix", documentManager.getDocumentStringContent(document.getId()));
	}

	@Test
	public void easySchemataAndTheirFields() throws Exception {
		// A schema name of this test's own, so that the schema list check can only pass because of
		// the document created here.
		String schema = unique("letters");
		SecurityContextVO context = EEXHelper.logon(EEXHelper.strDEFAULT_EEX_USER, EEXHelper.strDEFAULT_EEX_PW, new Locale("DE"));
		Properties attributes = new Properties();
		attributes.setProperty("TITLE", "a letter");
		// The document goes into the pool found under the context's instance reference, using the
		// new schema and a TITLE attribute. The assertions below expect the schema, with TITLE
		// among its fields, to appear in the EASY schema list afterwards.
		EEXHelper.createDocument(context, new ByteArrayInputStream("letter".getBytes(StandardCharsets.UTF_8)), "letter.txt",
				context.getInstanceReference() + "/" + EEXHelper.strDEFAULT_EEX_POOL, schema, attributes);
		EEXHelper.logoff(context);
		DMSManagerImpl dms = bean(DMSManagerImpl.class);

		assertTrue(dms.getSchemata(DMSManagerImpl.strDMS_EASY).contains(schema));
		WSEntity fields = dms.getFormFields(DMSManagerImpl.strDMS_EASY, schema);
		// Form fields of this system come back with the class name "EEX".
		assertEquals("EEX", fields.getClassName());
		assertNotNull(fields.getPropertyByName("TITLE"));
	}

	@Test
	public void processDocumentsAreUploadedListedDownloadedAndRemovedInSharepoint() throws Exception {
		// The list name and credentials match the values in the settings array below.
		SharepointServer server = new SharepointServer("Documents", "loom", "secret");
		// start(0) returns the address that becomes the 'url' setting. The array holds name and
		// value pairs.
		String[] settings = { "url", server.start(0), "list", "Documents", "username", "loom", "password", "secret", "uid", "loomuid" };
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		try {
			// Selects the sharepoint provider, so doUpload stores the file on the server rather
			// than locally.
			setting("dms-provider", "sharepoint");
			deployAndPublish(waitStateProcess("dms-sharepoint"));
			ProcessInstance pi = start("dms-sharepoint");
			byte[] content = "in sharepoint".getBytes(StandardCharsets.UTF_8);
			Response answer = new Response();
			// The file is attached to the instance by passing its id under strPARAMETER_NAME_ID.
			bean(DMSManagerImpl.class).doUpload(upload("a.txt", content, DMSManagerImpl.strPARAMETER_NAME_ID, pi.getId().toString()),
					answer.servlet);
			// The response text serves as the failure message. A successful reply starts with
			// "[OK]" followed by the file name.
			assertTrue(answer.text.toString(), answer.text.toString().startsWith("[OK] a.txt"));

			List<Document> listed = bean(DocumentManagerImpl.class).getDocumentsByEntity("ProcessInstance", pi.getId());
			assertEquals(1, listed.size());
			assertEquals("a.txt", listed.get(0).getName());
			Response download = new Response();
			// The download picks the document by instance id and name. The bytes written to the
			// servlet output stream are collected in download.body.
			bean(DMSManagerImpl.class).doGetDocument(get("pid", pi.getId().toString(), "documentName", "a.txt"), download.servlet);
			assertArrayEquals(content, download.body.toByteArray());

			bean(DocumentManagerImpl.class).removeSharepointDocument(listed.get(0).getId(), pi.getId());
			assertTrue(bean(DocumentManagerImpl.class).getDocumentsByEntity("ProcessInstance", pi.getId()).isEmpty());
		} finally {
			// The server is stopped and each setting cleared even after a failure, so later tests
			// do not find them.
			server.stop();
			for (int i = 0; i < settings.length; i += 2) {
				System.clearProperty(settings[i]);
			}
		}
	}
}
