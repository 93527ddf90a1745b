/*
 * Runs KeyAndTrustStoreHelper.main against a POP3S server from GreenMail on this machine. The
 * trust store path and the port to check are handed over as system properties. Afterwards the
 * trust store must hold, under the alias localhost, the certificate of GreenMail's server key
 * store. All properties are cleared and the server stopped in finally.
 */
package com.solsarel.security;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main KeyAndTrustStoreHelper fetches the certificate of a TLS port it does not trust yet (here the
 * POP3S port of GreenMail on this machine) into the trust store.
 */
public class KeyAndTrustStoreHelperTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void theCertificateOfAnUntrustedPortIsAddedToTheTrustStore() throws Exception {
		// The setup asks for port 0, and the port the server actually uses is read back at 596.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_POP3S));
		greenMail.start();
		File trustStore = new File(temp.getRoot(), "generic.truststore.jks");
		// The trust store file lies in the rule's folder and does not exist before main runs.
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("truststore.check.port", String.valueOf(greenMail.getPop3s().getPort()));
		try {
			KeyAndTrustStoreHelper.main(new String[] { "localhost" });

			KeyStore stored = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream in = new FileInputStream(trustStore)) {
				// The stored trust store is opened with the password changeit.
				stored.load(in, "changeit".toCharArray());
			}
			KeyStore server = new DummySSLServerSocketFactory().getKeyStore();
			// The alias is the host name passed to main. The expected certificate is the first
			// entry of the server's own key store.
			assertEquals(server.getCertificate(Collections.list(server.aliases()).get(0)), stored.getCertificate("localhost"));
		} finally {
			// The properties are cleared so later tests in the same JVM do not use this trust
			// store or port.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("truststore.check.port");
			greenMail.stop();
		}
	}
}
