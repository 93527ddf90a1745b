/*
 * Starts one broker for the whole class on a free loopback port. A sydador.properties naming that
 * broker is written into a temporary folder, which -Dsydador.config points to. Each test then logs
 * on through its own SaClassicConnectorImpl.
 */
package stubs.sydador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydador.connector.SaClassicConnectorImpl;
import com.sydador.connector.rmi.SaRMISystemApplication;
import com.sydador.constants.SaConstants;
import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaLockException;
import com.sydador.exception.SaSetACLException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaEvent;
import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaEventListener;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.jni.SaJNIFieldDescription;
import com.sydador.rmi.SaContentStream;
import com.sydador.util.SydadorDataType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the Larix/Sydador connector of the sydador module (SaClassicConnectorImpl), against the broker
 * stand-in started here; sydador finds it through sydador.properties in -Dsydador.config.
 */
public class SydadorConnectorTest {

	private static final String DDC = "DefaultExample";

	private static SydadorBroker broker;

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		int port = freePort();
		Properties config = SydadorBroker.defaultConfig();
		// The extra users and the Dated DDC set here are the ones the later tests rely on.
		config.setProperty("chunksize", "4096");
		config.setProperty("user.other", "other;loom");
		config.setProperty("user.uid=ann,dc=example,dc=com", "unused;loom");
		config.setProperty("ddc.Dated", "sDocName:3,tStamp:10");
		broker = SydadorBroker.start(config, port);
		File dir = Files.createTempDirectory("sydador").toFile();
		Properties client = new Properties();
		client.setProperty("brokerhost", "localhost");
		client.setProperty("port", String.valueOf(port));
		// sydador tries reply ports upward from replyport up to 40000 only
		client.setProperty("replyport", String.valueOf(30000 + new java.util.Random().nextInt(9000)));
		try (OutputStream out = new FileOutputStream(new File(dir, "sydador.properties"))) {
			client.store(out, null);
		}
		System.setProperty("sydador.config", dir.getPath());
	}

	@AfterClass
	public static void stopBroker() {
		broker.stop();
	}

	private static SaClassicConnectorImpl logon(String user) throws Exception {
		SaClassicConnectorImpl connector = new SaClassicConnectorImpl();
		connector.logon(user, user, 3, "loom");
		return connector;
	}

	private static Properties fields(String name, int number) {
		Properties fields = new Properties();
		fields.setProperty("sDocName", name);
		fields.setProperty("iDocNr", String.valueOf(number));
		return fields;
	}

	private static InputStream[] content(byte[] bytes, String fileName) {
		return new InputStream[] { new SaContentStream(new ByteArrayInputStream(bytes), fileName) };
	}

	private static byte[] bytes(int size, int seed) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// The sum wraps when cast to byte. For example, i = 9 and seed = 1 give 280, which is
			// stored as 24. Different seeds give different patterns, so the two versions differ.
			bytes[i] = (byte) (i * 31 + seed);
		}
		return bytes;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void logonAndLogoff() throws Exception {
		SaClassicConnectorImpl connector = new SaClassicConnectorImpl();
		try {
			connector.logon("larix", "wrong", 3, "loom");
			fail("wrong password accepted");
		} catch (SaAuthenticationException e) {
			// expected
		}
		assertTrue(connector.logon("larix", "larix", 3, "loom") > 0);
		assertTrue(connector.logoff());
	}

	@Test
	public void logonThroughLdapBind() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: uid=ann,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: A",
				"userPassword: secret");
		directory.startListening();
		// The setting goes into the running store's config and is removed in finally, so later
		// tests don't see it.
		broker.getStore().config.setProperty("settings.ApplicationServer.ldap_provider_url", "ldap://localhost:" + directory.getListenPort());
		try {
			SaClassicConnectorImpl connector = new SaClassicConnectorImpl();
			try {
				connector.logon("uid=ann,dc=example,dc=com", "wrong", 3, "loom");
				fail("wrong LDAP password accepted");
			} catch (SaSystemException e) {
				// the bind failed
			}
			assertTrue(connector.logon("uid=ann,dc=example,dc=com", "secret", 3, "loom") > 0);
			assertTrue(connector.logoff());
		} finally {
			broker.getStore().config.remove("settings.ApplicationServer.ldap_provider_url");
			directory.shutDown(true);
		}
	}

	@Test
	public void listDDCsAndFields() throws Exception {
		SaClassicConnectorImpl connector = logon("larix");
		assertTrue(Arrays.asList(connector.getDefinitions()).contains(DDC));
		SaFieldDescription name = connector.getDBDefinition(DDC)[0];
		assertEquals("sDocName", name.getName());
		assertEquals(3, name.getFieldType());
		assertTrue(name.isMandatory());
		try {
			connector.getDBDefinition("NoSuchDDC");
			fail("unknown DDC accepted");
		} catch (SaSystemException e) {
			assertTrue(e.getMessage().contains("Invalid DDC name: NoSuchDDC"));
		}
		connector.logoff();
	}

	@Test
	public void fieldDescriptionsAreAskedForEachMandant() throws Exception {
		SaRMISystemApplication system = SaRMISystemApplication.getInstance();
		BrokerStore store = broker.getStore();
		SaJNIFieldDescription[] fields = store.fields(DDC);
		try {
			assertEquals(fields.length, system.getFieldDescriptions(DDC, "loom").length);
			// the stand-in serves one definition to all mandants: another mandant's is another here
			synchronized (store) {
				store.ddcs.put(DDC, Arrays.copyOf(fields, 1));
			}
			assertEquals(1, system.getFieldDescriptions(DDC, "other").length);
			assertEquals(fields.length, system.getFieldDescriptions(DDC, "loom").length);
		} finally {
			synchronized (store) {
				store.ddcs.put(DDC, fields);
			}
		}
	}

	@Test
	public void createReadAndVersionDocument() throws Exception {
		SaClassicConnectorImpl connector = logon("larix");
		byte[] first = bytes(10000, 1);
		SaSaveInfo created = connector.createDocument(DDC, fields("contract", 7), content(first, "contract.txt"), "first");
		assertArrayEquals(first, readAll(connector.readDocument(created.getHdoc(), true, 1)));
		assertEquals("contract.txt", connector.readDocumentFilename(created.getHdoc(), true, 1));

		byte[] second = bytes(5000, 2);
		SaSaveInfo updated = connector.updateDocument(DDC, created.getHdoc(), fields("contract 2", 7), content(second, "c2.txt"), "second");
		assertEquals(created.getSysRowId(), updated.getSysRowId());
		assertEquals(Arrays.asList(created.getHdoc(), updated.getHdoc()), connector.getVersionIDs(DDC, created.getSysRowId()));
		assertArrayEquals(second, readAll(connector.readDocument(created.getHdoc(), true, 1)));
		assertArrayEquals(first, readAll(connector.readVersionDocument(created.getHdoc(), 1)));
		assertEquals("1", connector.readVersionMetadata(updated.getHdoc()).getVersionData().getRevisionNumber());
		assertEquals("contract 2", connector.readDocumentMetadata(created.getSysRowId(), DDC, new String[] { "sDocName" })[0].getStringValue());
		connector.logoff();
	}

	@Test
	public void contentIsStoredWholeWhenTheStreamReadsShort() throws Exception {
		SaClassicConnectorImpl connector = logon("larix");
		byte[] data = bytes(10000, 3);
		// hands out 700 and 300 bytes by turns before the end, as network streams may
		InputStream stream = new FilterInputStream(new ByteArrayInputStream(data)) {
			private int reads;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, reads++ % 2 == 0 ? 700 : 300));
			}
		};
		SaSaveInfo info = connector.createDocument(DDC, fields("short reads", 4), new InputStream[] { new SaContentStream(stream, "s.txt") }, "");
		assertArrayEquals(data, readAll(connector.readDocument(info.getHdoc(), true, 1)));
		connector.logoff();
	}

	@Test
	public void emptyContentIsStoredEmpty() throws Exception {
		SaClassicConnectorImpl connector = logon("larix");
		SaSaveInfo info = connector.createDocument(DDC, fields("empty", 5), content(new byte[0], "empty.txt"), "");
		assertEquals(0, readAll(connector.readDocument(info.getHdoc(), true, 1)).length);
		connector.logoff();
	}

	@Test
	public void noonTimestampIsStoredAtNoon() throws Exception {
		SaClassicConnectorImpl connector = logon("larix");
		Properties fields = new Properties();
		fields.setProperty("sDocName", "noon");
		fields.setProperty("tStamp", "2024-05-06 12:30:00");
		SaSaveInfo info = connector.createDocument("Dated", fields, null, "");
		SaPropertyValue stamp = connector.readDocumentMetadata(info.getSysRowId(), "Dated", new String[] { "tStamp" })[0];
		assertEquals(12, stamp.getValues()[0].getCalendarValue().get(Calendar.HOUR_OF_DAY));
		connector.logoff();
	}

	@Test
	public void hijriDateIsReadAsItIsWritten() throws Exception {
		SaJNIFieldDescription field = new SaJNIFieldDescription();
		field.setName("hDate");
		field.setFieldType(SaConstants.FT_HIJRIDATE);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-31"), SydadorDataType.getSydadorValue("hDate", "310120", field));
	}

	@Test
	public void searchBySql() throws Exception {
		SaClassicConnectorImpl connector = logon("larix");
		connector.createDocument(DDC, fields("invoice A", 100), null, "");
		connector.createDocument(DDC, fields("invoice B", 200), null, "");
		// Only invoice B passes both conditions. The documents from the other tests have numbers
		// below 150 or names not starting with invoice.
		List<SaPropertyValue[]> rows = connector.search("SELECT sDocName, iDocNr FROM DefaultExample WHERE iDocNr >= 150 AND sDocName LIKE 'invoice%'");
		assertEquals(1, rows.size());
		assertEquals("sDocName", rows.get(0)[0].getName());
		assertEquals("invoice B", rows.get(0)[0].getStringValue());
		assertEquals(200, rows.get(0)[1].getValues()[0].getIntValue());
		connector.logoff();
	}

	@Test
	public void locksAndAcls() throws Exception {
		SaClassicConnectorImpl owner = logon("larix");
		SaClassicConnectorImpl other = logon("other");
		SaSaveInfo info = owner.createDocument(DDC, fields("locked", 1), null, "");
		assertTrue(owner.lockDocument(info.getSysRowId(), DDC));
		assertEquals("larix", other.getLockInfo(info.getSysRowId()).getLockUser());
		try {
			other.lockDocument(info.getSysRowId(), DDC);
			fail("second lock granted");
		} catch (SaLockException e) {
			// expected
		}
		assertTrue(owner.unlockDocument(info.getSysRowId(), DDC));
		assertTrue(other.lockDocument(info.getSysRowId(), DDC));
		assertTrue(other.unlockDocument(info.getSysRowId(), DDC));

		assertTrue(owner.getAllACLs().contains("owner"));
		assertTrue(other.getDocumentAccessData(info.getHdoc()).isWriteable());
		owner.setACLName(DDC, info.getHdoc(), "owner", "restricted");
		assertEquals("owner", other.getACLNames(info.getHdoc()));
		assertTrue(other.getDocumentAccessData(info.getHdoc()).isReadable());
		assertFalse(other.getDocumentAccessData(info.getHdoc()).isWriteable());
		try {
			other.setACLName(DDC, info.getHdoc(), "", "open");
			fail("ACL changed without the right");
		} catch (SaSetACLException e) {
			// no ACC_PERMISSIONS
		}
		owner.logoff();
		other.logoff();
	}

	@Test
	public void eventsReachListeners() throws Exception {
		SaClassicConnectorImpl connector = logon("larix");
		BlockingQueue<SaEvent> received = new LinkedBlockingQueue<SaEvent>();
		connector.addListener(new SaEventListener() {
			public SaEventFilter getEventFilter() {
				return null;
			}

			public void fireEvent(SaEvent event) {
				received.add(event);
			}
		});
		SaSaveInfo info = connector.createDocument(DDC, fields("event", 3), null, "");
		SaEvent event;
		// Events for documents made by other tests may arrive first, so they are skipped until one
		// matches the new sysRowId. A null after 10 seconds ends the loop and fails the assertion
		// below.
		do {
			event = received.poll(10, TimeUnit.SECONDS);
		} while (event != null && !info.getSysRowId().equals(event.getSysRowId()));
		assertTrue("no event for the new document", event != null);
		assertEquals(3, event.getEventNumber());
		assertEquals(info.getHdoc(), event.getHDoc());
		connector.logoff();
	}
}
