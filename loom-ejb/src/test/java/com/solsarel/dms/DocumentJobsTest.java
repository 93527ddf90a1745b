/*
 * Tests DocumentManagerImpl on the test entity manager: copying a sub-folder together with its
 * document, converting a Word document to a PDF in the same folder (this test is ignored), and
 * reading a document whose bytes lie in a file through a FileSystemDocumentConnector. Folders are
 * built with EntityHelper.createBasicEntity with no client and persisted directly. Documents are
 * created through the manager, except in the connector case, where the connector and document are
 * persisted by hand.
 */
package com.solsarel.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.base.entities.Folder;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.beans.impl.DocumentManagerImpl;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.FileSystemDocumentConnector;
import com.solsarel.identity.entities.Client;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.logging.LogFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.Ignore;
import org.junit.Test;

public class DocumentJobsTest extends CoreTestBase {

	@Test
	public void documentInSubFolderIsCopiedWithItsFolder() throws Exception {
		DocumentManager documentManager = bean(DocumentManagerImpl.class);
		EntityManager em = InjectionHelper.entityManager;
		// The root folder has no client and is persisted here, so createSubFolder can look it up
		// by id.
		Folder root = EntityHelper.createBasicEntity(Folder.class, "root", (Client) null, null, LogFactory.getLog(getClass()));
		em.persist(root);

		Folder sub = documentManager.createSubFolder(root.getId(), "A");
		BlobDocument document = documentManager.createDocument(sub.getId(), "hello".getBytes(), "a.txt", "text/plain", "first",
				BlobDocument.class);
		// next request
		em.flush();
		// The flush writes pending rows and clear detaches every entity. Without the clear,
		// copyFolder would work on the objects already held in memory instead of loading the
		// folder and document afresh.
		em.clear();
		Folder copy = documentManager.copyFolder(sub.getId(), true);
		em.flush();

		List<Document> copied = documentManager.getDocumentsByFolder(copy.getId());
		assertEquals(1, copied.size());
		assertEquals("a.txt", copied.get(0).getName());
		// The copied document yields the original bytes.
		assertArrayEquals("hello".getBytes(), documentManager.getDocumentByteArrayContent(copied.get(0).getId()));
		// The original still yields the same bytes after the copy.
		assertArrayEquals("hello".getBytes(), documentManager.getDocumentByteArrayContent(document.getId()));
	}

	@Test
	@Ignore("timPdfConverter=docx4j: docx4j 3.3.7 holds no FO exporter (org.docx4j.convert.out.fo.FOExporterXslt); Maven Central has no docx4j-export-fo 3.3.7")
	public void wordDocumentIsConvertedToPdfBesideIt() throws Exception {
		DocumentManager documentManager = bean(DocumentManagerImpl.class);
		Folder folder = EntityHelper.createBasicEntity(Folder.class, "offers", (Client) null, null, LogFactory.getLog(getClass()));
		InjectionHelper.entityManager.persist(folder);
		// Builds a one-paragraph .docx in memory to serve as the input for the conversion.
		WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
		word.getMainDocumentPart().addParagraphOfText("Offer 42");
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		word.save(docx);
		BlobDocument document = documentManager.createDocument(folder.getId(), docx.toByteArray(), unique("offer") + ".docx",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "", BlobDocument.class);
		InjectionHelper.entityManager.flush();

		BlobDocument pdf = documentManager.convertToPDF(document);

		assertTrue(pdf.getName().endsWith(".pdf"));
		// The PDF is placed in the same folder as the source document.
		assertEquals(folder.getId(), pdf.getParentFolder().getId());
		assertTrue(new String(documentManager.getDocumentByteArrayContent(pdf.getId()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	public void fileConnectorDocumentReadsItsFile() throws Exception {
		DocumentManager documentManager = bean(DocumentManagerImpl.class);
		// The temp file is removed when the JVM exits.
		File file = File.createTempFile("connector", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "outside".getBytes(StandardCharsets.UTF_8));
		FileSystemDocumentConnector connector = new FileSystemDocumentConnector();
		connector.setPath(file.getPath());
		BlobDocument document = new BlobDocument();
		document.setName(file.getName());
		document.setDocumentConnector(connector);
		// The discriminator names the connector class, and the content is read from the file at
		// the connector's path rather than from a stored blob.
		document.setDiscriminatorClass(FileSystemDocumentConnector.class);
		// The connector is persisted before the document that refers to it.
		InjectionHelper.entityManager.persist(connector);
		InjectionHelper.entityManager.persist(document);

		assertEquals("outside", documentManager.getDocumentStringContent(document.getId()));
	}
}
