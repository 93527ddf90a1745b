/*
 * Integration tests for the documents of process instances, run through the DMSManagerImpl request
 * handlers and DocumentManagerImpl, with requests and responses from DmsHttpTestBase. Most tests
 * deploy and start a wait-state process and upload files onto the instance through doUpload. They
 * then look the stored documents up by name and download, convert, merge or stamp them. Generated
 * PDFs are read back with PDFBox, Word output with docx4j and images with ImageIO. Settings such
 * as the converter choice are made before the conversion is called.
 */
package com.solsarel.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.actionhandler.MandatoryDocumentHandler;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.dms.beans.impl.DMSManagerImpl;
import com.solsarel.dms.beans.impl.DocumentManagerImpl;
import com.solsarel.i18n.beans.impl.TranslationManagerImpl;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * The documents of a process instance: upload, download and
 * thumbnail through DMSManagerImpl.do*, PDF conversion, merge and time stamps, a Word template,
 * the name pattern of the mandatory document check.
 */
public class ProcessDocumentJobsTest extends DmsHttpTestBase {

	/**
	 * Deploys, publishes and starts a wait-state process, using the given name for the definition.
	 */
	private ProcessInstance instance(String strNameGot) throws Exception {
		deployAndPublish(waitStateProcess(strNameGot));
		return start(strNameGot);
	}

	/**
	 * Uploads one file onto the instance, named by id, as doUpload receives it, then commits; an
	 * answer not starting with [OK] and the file name fails the test with the answer as message.
	 */
	private String upload(ProcessInstance piGot, String strFileNameGot, byte[] contentGot) throws Exception {
		DMSManagerImpl dms = bean(DMSManagerImpl.class);
		Response answer = new Response();
		dms.doUpload(upload(strFileNameGot, contentGot, DMSManagerImpl.strPARAMETER_NAME_ID, piGot.getId().toString()), answer.servlet);
		commit();
		assertTrue(answer.text.toString(), answer.text.toString().startsWith("[OK] " + strFileNameGot));
		return answer.text.toString();
	}

	/** the documents of the instance by name */
	private Map<String, Document> documents(ProcessInstance piGot) throws Exception {
		Map<String, Document> documents = new HashMap<String, Document>();
		// Keyed by document name, so of two documents with the same name only the last one listed
		// remains.
		for (Document one : bean(DocumentManagerImpl.class).getDocumentsByEntity("ProcessInstance", piGot.getId())) {
			documents.put(one.getName(), one);
		}
		return documents;
	}

	/**
	 * Builds a PDF of the given number of blank pages, used to check the page count after merging.
	 */
	private static byte[] pdf(int pagesGot) throws Exception {
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < pagesGot; i++) {
				pdf.addPage(new PDPage());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pdf.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Builds a minimal .docx with one paragraph holding the text.
	 */
	private static byte[] docx(String strTextGot) throws Exception {
		WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
		word.getMainDocumentPart().addParagraphOfText(strTextGot);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		word.save(out);
		return out.toByteArray();
	}

	@Test
	public void mandatoryDocumentPatternWithTheDotallMarkerMatchesAcrossLines() {
		// The name signed\noffer spans a line break, and with the pattern offer?s the handler is
		// expected to accept it.
		assertTrue(new MandatoryDocumentHandler().checkValid("signed\noffer", "offer?s"));
	}

	@Test
	public void uploadedFileIsDownloadedAndAnImageGetsAThumbnail() throws Exception {
		ProcessInstance pi = instance("dms-upload");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 200 by 100 pixel image, so a thumbnail must come out narrower than 200.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);

		upload(pi, "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
		upload(pi, "p.png", png.toByteArray());

		Map<String, Document> documents = documents(pi);
		Response download = new Response();
		bean(DMSManagerImpl.class).doGetDocument(get("id", documents.get("a.txt").getId().toString()), download.servlet);
		// The downloaded bytes must equal the uploaded ones; on failure the message shows any
		// error text the handler wrote.
		assertArrayEquals(download.text.toString(), "hello".getBytes(StandardCharsets.UTF_8), download.body.toByteArray());
		DMSManagerImpl dms = bean(DMSManagerImpl.class);
		giveLookup(dms);
		Response thumbnail = new Response();
		dms.doGetThumbnail(get("id", documents.get("p.png").getId().toString()), thumbnail.servlet);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumbnail.body.toByteArray()));
		assertNotNull(thumbnail.text.toString(), image);
		// A null image means the body was no readable picture, and the width must be below the
		// original 200 pixels.
		assertTrue(image.getWidth() < 200);
	}

	@Test
	public void sectionDefinitionOfTheSmartFormIsServed() throws Exception {
		ProcessDefinition pd = deploy(waitStateProcess(unique("dms-section")));
		DocumentManagerImpl documentManager = bean(DocumentManagerImpl.class);
		pd = InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId());
		// The section file goes into the definition's folder, which is created here when the
		// definition has none.
		Folder folder = pd.getParentFolder() != null ? pd.getParentFolder()
				: EntityHelper.createFolderForBasicEntity(pd, InjectionHelper.entityManager, LogFactory.getLog(getClass()));
		documentManager.createDocument(folder.getId(), "<sections><section name='a'/></sections>".getBytes(StandardCharsets.UTF_8),
				"section.xml", "text/xml", "", BlobDocument.class);
		commit();

		Response answer = new Response();
		bean(DMSManagerImpl.class).doGetSectionDefinition(get("pdId", pd.getId().toString()), answer.servlet);

		// The stored XML used single quotes and the served XML is expected with double quotes, so
		// the handler writes the XML out anew rather than copying the stored bytes.
		assertTrue(answer.body.toString("UTF-8"), answer.body.toString("UTF-8").contains("<section name=\"a\"/>"));
	}

	@Test
	public void wordDocumentIsConvertedToPdfByTheAsposeConverter() throws Exception {
		// Chooses the aspose converter; both settings are made before the upload and the
		// conversion.
		setting("timPdfConverter", "aspose");
		setting("docconverter-rollback", "true");
		ProcessInstance pi = instance("dms-aspose");
		upload(pi, "offer.docx", docx("Offer 42"));

		BlobDocument docx = (BlobDocument) documents(pi).get("offer.docx");
		BlobDocument pdf = bean(DocumentManagerImpl.class).convertToPDF(docx);

		// The PDF takes the document name with its extension replaced, so offer.docx gives
		// offer.pdf.
		assertEquals("offer.pdf", pdf.getName());
		try (PDDocument document = PDDocument.load(bean(DocumentManagerImpl.class).getDocumentByteArrayContent(pdf.getId()))) {
			// PDFTextStripper must find the paragraph text, showing that the content came through
			// and not only a blank page.
			assertTrue(new PDFTextStripper().getText(document).contains("Offer 42"));
		}
	}

	@Test
	public void textFileIsConvertedToAPdfHoldingItsLines() throws Exception {
		setting("timPdfConverter", "aspose");
		setting("docconverter-rollback", "true");
		ProcessInstance pi = instance("dms-txt");
		upload(pi, "lines.txt", "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));

		BlobDocument txt = (BlobDocument) documents(pi).get("lines.txt");
		BlobDocument pdf = bean(DocumentManagerImpl.class).convertToPDF(txt);

		assertNotNull(pdf);
		try (PDDocument document = PDDocument.load(bean(DocumentManagerImpl.class).getDocumentByteArrayContent(pdf.getId()))) {
			String text = new PDFTextStripper().getText(document);
			// Both lines of the text file must appear in the extracted PDF text.
			assertTrue(text, text.contains("first line") && text.contains("second line"));
		}
	}

	@Test
	public void excelFileIsUploadedAndConvertedWhenNoRowLimitIsSet() throws Exception {
		// An empty row limit setting must not stop the conversion; only a non-null result is
		// checked.
		setting("aspose-xls-rows-limit", "");
		setting("timPdfConverter", "aspose");
		setting("docconverter-rollback", "true");
		ProcessInstance pi = instance("dms-xlsx");
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			workbook.createSheet("Sheet1").createRow(0).createCell(0).setCellValue("Offer 42");
			workbook.write(xlsx);
		}
		upload(pi, "rows.xlsx", xlsx.toByteArray());

		BlobDocument xlsxDocument = (BlobDocument) documents(pi).get("rows.xlsx");
		assertNotNull(bean(DocumentManagerImpl.class).convertToPDF(xlsxDocument));
	}

	@Test
	public void pdfsWithThePrefixAreMergedAndDocumentsGetTheirTimeStamp() throws Exception {
		setting("docconverter-rollback", "true");
		ProcessInstance pi = instance("dms-merge");
		upload(pi, "m_a.pdf", pdf(1));
		upload(pi, "m_b.pdf", pdf(2));
		// other.pdf lacks the m_ prefix, so it stays out of the merge.
		upload(pi, "other.pdf", pdf(1));

		DocumentManagerImpl documentManager = bean(DocumentManagerImpl.class);
		// Merges the instance PDFs whose names start with m_ into a document named all; one page
		// from m_a.pdf plus two from m_b.pdf gives three.
		BlobDocument merged = documentManager.mergeInstancePdf(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()),
				"x", "m_", "all");
		// Stamps the instance's documents; the stamp is read back below as the text comment.
		documentManager.addTimeStamp2Document(pi.getId());
		commit();

		Map<String, Document> documents = documents(pi);
		assertEquals("all.pdf", merged.getName());
		try (PDDocument document = PDDocument.load(bean(DocumentManagerImpl.class).getDocumentByteArrayContent(merged.getId()))) {
			assertEquals(3, document.getNumberOfPages());
		}
		// After merging, m_a.pdf is expected under the name a.pdf, and other.pdf keeps its name.
		assertTrue(documents.keySet().toString(), documents.containsKey("a.pdf") && documents.containsKey("other.pdf"));
		// The stamp must be two digits, dot, two digits, dot, four digits, a space, then three
		// colon-separated pairs of digits.
		assertTrue(documents.get("other.pdf").getTextComment(), documents.get("other.pdf").getTextComment().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void wordTemplateIsFilledWithTheInstanceVariables() throws Exception {
		// Once tags, whitespace and zero-width spaces are stripped, Dear Ann reads DearAnn.
		String text = filledWordTemplate("Dear ${customer}", "customer", "Ann");
		assertTrue(text, text.contains("DearAnn"));
	}

	/** The text of the document that the Word template handler makes from the template for an instance with the variable. */
	private String filledWordTemplate(String templateText, String variable, String value) throws Exception {
		// The template goes into a temporary file because the handler takes a path; it is deleted
		// when the JVM exits.
		File template = File.createTempFile("letter", ".docx");
		template.deleteOnExit();
		java.nio.file.Files.write(template.toPath(), docx(templateText));
		deployAndPublish(waitStateProcess("dms-template"));
		WSEntity variables = new WSEntity();
		variables.addPropertie(variable, value);
		// The instance is created with the variable set, so the placeholder can be filled from it.
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("dms-template", new WSEntity(), variables);
		commit();
		setting("docconverter-rollback", "true");
		// the portal's translation scripts, which the translations of yes/no read beside the EJB jar: none here
		new File(new File(TranslationManagerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(),
				"loom-portal.war/resrc/js").mkdirs();

		// The handler name, the template path and the flags select Word template generation; the
		// returned BlobDocument is the filled letter.
		BlobDocument letter = bean(DocumentManagerImpl.class).generateTemplateInSmartform(pi.getId(), "WordTemplateHandler", template.getPath(),
				false, false, false, true, true, "", false, false, null, false, null, false, null, false);
		commit();

		assertNotNull(letter);
		// The stored letter bytes are loaded with docx4j to read the XML of the main part.
		WordprocessingMLPackage word = WordprocessingMLPackage
				.load(new ByteArrayInputStream(bean(DocumentManagerImpl.class).getDocumentByteArrayContent(letter.getId())));
		// the values come with zero-width spaces between their letters (WordHelper)
		return XmlUtils.marshaltoString(word.getMainDocumentPart().getJaxbElement()).replaceAll("<[^>]+>|\\s|\u200B", "");
	}

	@Test
	public void wordTemplateKeepsTheBackslashesOfAPath() throws Exception {
		// The value C:\temp\new must reach the document with its backslashes unchanged, which
		// gives FolderC:\temp\new after stripping.
		String text = filledWordTemplate("Folder ${folder}", "folder", "C:\\temp\\new");
		assertTrue(text, text.contains("FolderC:\\temp\\new"));
	}
}
