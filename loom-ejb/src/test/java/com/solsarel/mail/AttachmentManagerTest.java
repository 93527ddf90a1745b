/*
 * Uploads documents to a process instance and downloads them as one zip. Each upload goes through
 * DMSManager with the instance id as a parameter, and each file's content equals its name. The zip
 * comes back as the File entity of the download response. Its entries are read into a map of name
 * to content, and the names are compared with the folder-and-prefix scheme the download builds.
 */
package com.solsarel.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.dms.DmsHttpTestBase;
import com.solsarel.dms.beans.impl.DMSManagerImpl;
import com.solsarel.mail.beans.impl.AttachmentManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * The documents of process instances downloaded as one zip, a folder per instance (AttachmentManager).
 */
public class AttachmentManagerTest extends DmsHttpTestBase {

	@Test
	public void theDocumentsOfTheInstancesAreZipped() throws Exception {
		deployAndPublish(waitStateProcess("dms-upload"));
		ProcessInstance pi = start("dms-upload");
		for (String strName : new String[] { "a.txt", "b.txt" }) {
			// A new Response from the test base is made per upload, and only its servlet member is
			// handed to doUpload.
			Response answer = new Response() {
			};
			// The content is the file name itself, so each zip entry can be matched to its file by
			// content.
			bean(DMSManagerImpl.class).doUpload(upload(strName, strName.getBytes(StandardCharsets.UTF_8), DMSManagerImpl.strPARAMETER_NAME_ID,
					pi.getId().toString()), answer.servlet);
			// Each upload is committed before the next one and before the download reads the
			// documents.
			commit();
		}

		// Instance ids go in as a comma-separated list, here one id with a trailing comma.
		File zip = (File) bean(AttachmentManagerImpl.class).downloadAttachmentsForInstances(pi.getId() + ",").getEntity();
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				// The zip stream reports end of data at the end of the current entry, so the
				// content read here belongs to this entry only.
				entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
		// The expected path is <process>_<last>-<first>, then the platform separator, then
		// <process>_<creation date as ddMMyyyy>_ followed by the file name.
		String strPrefix = pi.getName() + "_" + caller.getNamelast() + "-" + caller.getNamefirst() + File.separator + pi.getName() + "_"
				+ new SimpleDateFormat("ddMMyyyy").format(pi.getCreationTimeStamp().getTime()) + "_";
		assertEquals(entries.toString(), 2, entries.size());
		assertEquals("a.txt", entries.get(strPrefix + "a.txt"));
		assertEquals("b.txt", entries.get(strPrefix + "b.txt"));
	}

	@Test
	public void aDocumentWithoutExtensionIsZippedToo() throws Exception {
		deployAndPublish(waitStateProcess("dms-noext"));
		ProcessInstance pi = start("dms-noext");
		bean(DMSManagerImpl.class).doUpload(upload("README", "readme".getBytes(StandardCharsets.UTF_8), DMSManagerImpl.strPARAMETER_NAME_ID,
				pi.getId().toString()), new Response() {
				}.servlet);
		commit();

		File zip = (File) bean(AttachmentManagerImpl.class).downloadAttachmentsForInstances(pi.getId() + ",").getEntity();
		String names = "";
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				names += entry.getName() + ";";
			}
		}
		// A name without a dot is still zipped. It ends in _README with nothing appended after it.
		assertTrue(names, names.endsWith("_README;"));
	}
}
