/*
 * Publishes the started server's address and the credentials as system properties for
 * SharepointTasks, and clears them after stopping. One document in folder D/P1 is then uploaded,
 * read, checked out and in, and deleted.
 */
package stubs.sharepoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lanlevio.sharepoint.base.SharepointTasks;
import de.lanlevio.sharepoint.dto.ItemDto;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sharepoint module's SharePoint client against the stand-in: the calls DMSManagerImpl and DocumentManagerImpl make for
 * a process instance's folder "<PD name>/<PI name>".
 */
public class SharepointTasksTest {

	private SharepointServer server;

	@Before
	public void start() throws Exception {
		server = new SharepointServer("Documents", "loom", "secret");
		System.setProperty("url", server.start(0));
		System.setProperty("list", "Documents");
		System.setProperty("username", "loom");
		System.setProperty("password", "secret");
		System.setProperty("uid", "loomuid");
	}

	@After
	public void stop() {
		server.stop();
		for (String key : new String[] { "url", "list", "username", "password", "uid" }) {
			System.clearProperty(key);
		}
	}

	@Test
	public void documentsOfAProcessInstance() throws Exception {
		SharepointTasks spt = SharepointTasks.getInstance();
		spt.createFolder("D");
		assertEquals("P1", spt.createFolder("D/P1").get(0).getFileName());
		byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
		assertTrue(spt.uploadDocument("a.txt", "D/P1", content, "TIM user: A B", 42L).isSuccess());

		List<ItemDto> items = spt.getItems("D/P1", 100);
		assertEquals(1, items.size());
		ItemDto item = items.get(0);
		assertEquals("a.txt", item.getFileName());
		assertEquals(Long.valueOf(42), item.getUid());
		assertEquals("TIM user: A B", item.getCheckinComment());
		assertEquals("loom", item.getEditor());
		assertArrayEquals(content, spt.downloadDocument("a.txt", "D/P1"));

		assertTrue(spt.checkOutDocument("a.txt", "D/P1"));
		assertTrue(spt.checkInDocument("a.txt", "D/P1", "second"));
		assertEquals("second", spt.getItems("D/P1", 100).get(0).getCheckinComment());

		spt.deleteDocument(item.getId(), "a.txt", "D/P1");
		assertTrue(spt.getItems("D/P1", 100).isEmpty());
	}
}
