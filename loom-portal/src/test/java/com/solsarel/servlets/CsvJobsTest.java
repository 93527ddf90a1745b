/*
 * Round-trips identities and a rule matrix through the portal's CSV servlets by calling doGet and
 * doPost with Spring mock requests. An upload is a multipart request with a single file part. That
 * part writes its bytes to whatever path the import servlet asks for. Each servlet is injected as
 * admin, and InjectionHelper.endTransaction follows every servlet call so later reads see
 * committed data. Names get a base-36 nanoTime suffix so reruns against the same database don't
 * collide.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.identity.entities.Group;
import com.solsarel.util.InjectionHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/**
 * Identity and matrix CSV import (multipart upload into jboss.server.temp.dir) and export (CSV attachment).
 */
public class CsvJobsTest extends ServletTestBase {

	@Test
	public void identitiesGoOutAsCsvAndANewRowComesBackIn() throws Exception {
		MockHttpServletResponse export = new MockHttpServletResponse();
		IdentityExportServlet exportServlet = injected(new IdentityExportServlet());
		MockHttpServletRequest exportRequest = new MockHttpServletRequest("GET", "/loom-portal/export.jsp");
		exportRequest.setParameter("encoding_mode", "UTF-8");
		exportServlet.doGet(exportRequest, export);
		InjectionHelper.endTransaction();

		assertEquals("attachment; filename=\"identities.csv\"", export.getHeader("Content-Disposition"));
		// Only the first line is kept; the regex accepts both CRLF and LF endings.
		String header = export.getContentAsString(StandardCharsets.UTF_8).split("\r?\n")[0];
		// Quotes and whitespace are removed before comparing, so quoted or padded header cells
		// still match the first four columns.
		assertTrue(header, header.replaceAll("[\"\\s]", "").startsWith("username;firstname;lastname;email;"));

		String name = "csv" + Long.toString(System.nanoTime(), 36);
		StringBuilder row = new StringBuilder(name + ";Carol;Doe;" + name + "@super.example");
		// One separator is added per header column beyond the four filled ones, and the limit -1
		// keeps trailing empty columns in the count. Example: a 7-column header adds 3 semicolons,
		// giving a row of 7 fields.
		for (int i = 4; i < header.split(";", -1).length; i++) {
			row.append(';');
		}
		MockMultipartHttpServletRequest upload = upload("/loom-portal/IdentityImportServlet", "users.csv", header + "\n" + row + "\n");
		upload.setParameter("readOnly", "false");
		// With only_add the new user is added; the query below expects exactly one user with the
		// new name.
		upload.setParameter("import_mode", "only_add");
		upload.setParameter("encoding_mode", "UTF-8");
		MockHttpServletResponse imported = new MockHttpServletResponse();
		injected(new IdentityImportServlet()).doPost(upload, imported);
		InjectionHelper.endTransaction();

		assertTrue(imported.getContentAsString(), imported.getContentAsString().startsWith("Upload success"));
		// A servlet is injected again before querying through InjectionHelper.entityManager, since
		// the previous transaction was ended.
		injected(new IdentityExportServlet());
		assertEquals(1, InjectionHelper.entityManager.createQuery("select u from User u where u.name = :n").setParameter("n", name).getResultList().size());
		InjectionHelper.endTransaction();
	}

	@Test
	public void aMatrixImportedFromCsvExportsWithItsColumnsAndRows() throws Exception {
		String name = "m" + Long.toString(System.nanoTime(), 36);
		MatrixImportServlet importServlet = injected(new MatrixImportServlet());
		// Any group serves as owner; at least one group must exist, or getSingleResult throws.
		Group owner = (Group) InjectionHelper.entityManager.createQuery("select g from Group g").setMaxResults(1).getSingleResult();
		MockMultipartHttpServletRequest upload = upload("/loom-portal/MatrixImportServlet", "rules.csv",
				"country {type=STRING,wc=true};discount {type=RESULT_STRING,wc=false}\nDE;10\nCH;20\n");
		upload.setParameter("matrix_name", name);
		upload.setParameter("owner_id", owner.getId().toString());
		upload.setParameter("encoding_mode", "UTF-8");
		MockHttpServletResponse imported = new MockHttpServletResponse();
		importServlet.doPost(upload, imported);
		InjectionHelper.endTransaction();
		assertEquals("Upload success", imported.getContentAsString());

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/MatrixExportServlet");
		request.setParameter("matrix_name", name);
		request.setParameter("encoding_mode", "UTF-8");
		MockHttpServletResponse export = new MockHttpServletResponse();
		injected(new MatrixExportServlet()).doGet(request, export);
		InjectionHelper.endTransaction();

		assertEquals("attachment; filename=\"" + name + ".csv\"", export.getHeader("Content-Disposition"));
		// Quotes and tabs are stripped, so the comparison doesn't depend on how the exporter
		// quotes or pads cells.
		String[] lines = export.getContentAsString(StandardCharsets.UTF_8).replaceAll("[\"\t]", "").split("\r?\n");
		assertEquals("country {type=STRING,wc=true};discount {type=RESULT_STRING,wc=false}", lines[0]);
		assertEquals("DE;10", lines[1]);
		assertEquals("CH;20", lines[2]);
	}

	@Test
	public void anUploadThatIsNoCsvIsRefused() throws Exception {
		// The file name has a .txt extension while the content is semicolon separated, and the
		// exact refusal text is expected.
		MockMultipartHttpServletRequest upload = upload("/loom-portal/IdentityImportServlet", "users.txt", "a;b\n");
		MockHttpServletResponse response = new MockHttpServletResponse();
		injected(new IdentityImportServlet()).doPost(upload, response);
		InjectionHelper.endTransaction();
		assertEquals("Upload failed: only CSV files are supported", response.getContentAsString());
	}

	/**
	 * Injects the servlet as admin through asAdmin and returns it with its own type.
	 */
	private static <S extends HttpServlet> S injected(S servlet) throws Exception {
		return asAdmin(servlet);
	}

	/** a multipart request with one file part; the part writes where the servlet asks */
	private static MockMultipartHttpServletRequest upload(String uri, String fileName, String content) {
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setRequestURI(uri);
		// The anonymous MockPart writes the part's bytes to the given path, so the servlet finds
		// the upload on disk.
		request.addPart(new MockPart("file", fileName, content.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public void write(String path) throws IOException {
				Files.write(Paths.get(path), getInputStream().readAllBytes());
			}
		});
		return request;
	}
}
