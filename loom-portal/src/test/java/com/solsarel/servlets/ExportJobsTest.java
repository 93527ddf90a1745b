/*
 * Drives the generic export servlets with Spring mock requests and parses what they write.
 * ExcelServlet turns a bean method's list into an xlsx workbook and answers 500 for an unknown
 * entity. RSSServlet turns an entity fetched by id, or a bean method's map, into an RSS feed. Each
 * request goes through asAdmin and is followed by InjectionHelper.endTransaction before the
 * response is checked.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.xml.RSSFeed;

import java.io.ByteArrayInputStream;

import javax.naming.InitialContext;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * Generic exports of a bean method's result as an Excel workbook and of an entity as an RSS feed.
 */
public class ExportJobsTest extends ServletTestBase {

	@Test
	public void beanMethodListComesBackAsXlsxWithTitlesAndOneRowPerEntity() throws Exception {
		// The path names the bean and the method. fields picks the entity properties used as
		// columns, in order, and fieldsTranslation gives their titles in the same order.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/IdentityManager/getAllUsers.excel");
		request.setParameter("fields", "email,name");
		request.setParameter("fieldsTranslation", "E-Mail,Name");
		MockHttpServletResponse response = new MockHttpServletResponse();
		asAdmin(new ExcelServlet()).doGet(request, response);
		InjectionHelper.endTransaction();

		assertEquals("attachment; filename=\"tim_report.xlsx\"", response.getHeader("Content-Disposition"));
		// The workbook is written with a single sheet named Tabelle1, whose row 0 holds the
		// titles.
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet("Tabelle1");
		assertEquals("E-Mail", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Name", sheet.getRow(0).getCell(1).getStringCellValue());
		boolean adminRow = false;
		// Data rows start at 1; all of them are scanned because the order of the users is not
		// fixed.
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			adminRow |= ADMIN.equals(text(sheet, i, 0)) && "admin".equals(text(sheet, i, 1));
		}
		assertTrue(adminRow);
	}

	@Test
	public void failedExportAnswersAnErrorInsteadOfAnEmptyWorkbook() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// NoSuchEntity names no entity, so the export must fail with status 500 rather than send a
		// workbook.
		asAdmin(new ExcelServlet()).doGet(new MockHttpServletRequest("GET", "/loom-portal/NoSuchEntity/1.excel"), response);
		InjectionHelper.endTransaction();

		assertEquals(500, response.getStatus());
	}

	private static String text(Sheet sheet, int row, int column) {
		// Returns null for a missing cell, such as an empty field, instead of throwing on it.
		return sheet.getRow(row).getCell(column) == null ? null : sheet.getRow(row).getCell(column).getStringCellValue();
	}

	@Test
	public void entityByIdComesBackAsRssItemLinkingToThePortal() throws Exception {
		// Called only for the admin setup that asAdmin performs; the returned servlet is not used.
		asAdmin(new ExcelServlet());
		Client superClient = admin().getClient();
		// Makes the bean, which is bound under the name that includes its interface, also
		// reachable under the short name.
		TestNaming.BOUND.put("java:app/loom-ejb/GenericEntityManagerImpl",
				new InitialContext().lookup("java:app/loom-ejb/GenericEntityManagerImpl!" + GenericEntityManager.class.getName()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		RSSServlet servlet = new RSSServlet();
		servlet.init(new MockServletConfig());
		servlet.doGet(new MockHttpServletRequest("GET", "/loom-portal/Client/" + superClient.getId() + ".rss"), response);
		InjectionHelper.endTransaction();

		assertEquals("application/rss+xml", response.getContentType());
		String rss = response.getContentAsString();
		// The item title is the client's name, and its link ends at the portal page.
		assertTrue(rss, rss.contains("<title>super</title>") && rss.contains("/loom-portal/loom_sachbearbeiter.htm</link>"));
	}

	@Test
	public void beanMethodMapComesBackAsRssFeedTitledWithTheMethod() throws Exception {
		asAdmin(new ExcelServlet());
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/MatrixManager/buildKeyValueMap.rss");
		// args0 is passed as the first argument of buildKeyValueMap.
		request.setParameter("args0", "region");
		MockHttpServletResponse response = new MockHttpServletResponse();
		RSSServlet servlet = new RSSServlet();
		servlet.init(new MockServletConfig());
		servlet.doGet(request, response);
		InjectionHelper.endTransaction();

		assertEquals("application/rss+xml", response.getContentType());
		String rss = response.getContentAsString();
		assertTrue(rss, rss.contains("<title>MatrixManager: buildKeyValueMap</title>"));
	}

	@Test
	public void aFeedGivesBackTheChannelValuesThatWereSet() {
		RSSFeed rss = new RSSFeed();
		rss.setTitle("Generic Feed");
		rss.setDescription("Collection Feed");
		rss.setTTL(1L);
		assertEquals("Generic Feed", rss.getTitle());
		assertEquals("Collection Feed", rss.getDescription());
		assertEquals(Long.valueOf(1L), rss.getTTL());
	}
}
