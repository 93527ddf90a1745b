/*
 * Runs S3ManagerImpl against an S3Server started on a free port, by pointing the aws-s3-endpoint
 * setting at it for one test. The first test uploads from a stream and from a file, lists both
 * objects, downloads them as bytes and as a file, and deletes them. The second uploads 1001 keys
 * and expects the listing to return all of them. Each test puts the changed settings back and
 * stops the server in finally, because DefaultConfiguration.properties is shared by every test in
 * the JVM.
 */
package com.solsarel.aws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.aws.S3Server;

/**
 * S3 through the setting aws-s3-endpoint, here the stand-in stubs.aws.S3Server on a free port.
 */
public class S3ManagerTest extends CoreTestBase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void twoObjectsAreUploadedListedDownloadedAndDeleted() throws Exception {
		S3Server server = new S3Server();
		String endpoint = DefaultConfiguration.getPropertyValue("aws-s3-endpoint");
		// start(0) lets the server take any free port; the value it returns becomes the endpoint.
		DefaultConfiguration.properties.setProperty("aws-s3-endpoint", server.start(0));
		try {
			S3Manager s3Manager = bean(S3ManagerImpl.class);
			byte[] first = "first".getBytes(StandardCharsets.UTF_8);
			s3Manager.uploadObject("docs/first.txt", new ByteArrayInputStream(first), "text/plain", first.length);
			File second = temp.newFile("second.txt");
			Files.write(second.toPath(), "second".getBytes(StandardCharsets.UTF_8));
			s3Manager.uploadObject("docs/second.txt", second);

			// Both keys are expected, in this order, under the docs/ prefix.
			assertEquals(Arrays.asList("docs/first.txt", "docs/second.txt"), s3Manager.listObjectsRecursive("docs/"));
			assertArrayEquals(first, s3Manager.downloadObjectAsByteArray("docs/first.txt"));
			File download = new File(temp.getRoot(), "download.txt");
			s3Manager.downloadObjectAsFile("docs/second.txt", download);
			assertEquals("second", new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8));

			s3Manager.deleteObject("docs/first.txt");
			s3Manager.deleteObject("docs/second.txt");
			// The server was started for this test alone, so after both deletes the root listing
			// is expected to be empty.
			assertEquals(Collections.emptyList(), s3Manager.listObjectsRecursiveRoot());
		} finally {
			DefaultConfiguration.properties.setProperty("aws-s3-endpoint", endpoint);
			server.stop();
		}
	}

	@Test
	public void aListingOfMoreThanOnePageHoldsEveryKey() throws Exception {
		S3Server server = new S3Server();
		String endpoint = DefaultConfiguration.getPropertyValue("aws-s3-endpoint");
		String clientId = DefaultConfiguration.getPropertyValue("aws-client-id");
		DefaultConfiguration.properties.setProperty("aws-s3-endpoint", server.start(0));
		// an id of its own, so the client cached for this server's endpoint serves no other test
		DefaultConfiguration.properties.setProperty("aws-client-id", clientId + "-pages");
		try {
			S3Manager s3Manager = bean(S3ManagerImpl.class);
			byte[] content = "x".getBytes(StandardCharsets.UTF_8);
			// Enough keys that, as the test's name says, the listing must span more than one page.
			for (int i = 0; i < 1001; i++) {
				s3Manager.uploadObject("many/" + i + ".txt", new ByteArrayInputStream(content), "text/plain", content.length);
			}

			// Every upload must appear in the listing, not just the first page.
			assertEquals(1001, s3Manager.listObjectsRecursive("many/").size());
		} finally {
			// Restores both settings, even when an upload or assertion fails.
			DefaultConfiguration.properties.setProperty("aws-s3-endpoint", endpoint);
			DefaultConfiguration.properties.setProperty("aws-client-id", clientId);
			server.stop();
		}
	}
}
