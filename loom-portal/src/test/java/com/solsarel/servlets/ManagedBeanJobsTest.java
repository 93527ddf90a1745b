/*
 * Tests session-bean jobs reached through ManagedServlet, which calls do plus the last URL segment
 * on the bean named in its configuration. call() sets up a servlet as web.xml would, runs the
 * request as admin, ends the transaction and returns the response. upload() builds multipart POST
 * bodies with boundary B. Tests that check the database afterwards open a short admin transaction
 * with asAdmin(new Object()) and close it with endTransaction. Tests that change settings, system
 * properties or servers restore them in finally.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.dms.beans.impl.DocumentManagerImpl;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.SystemConfigurationProperty;
import com.solsarel.identity.entities.User;
import com.solsarel.mail.beans.impl.LoomEmailManagerImpl;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import stubs.signin.SignavioServer;

/**
 * ManagedServlet calls do&lt;last URL segment&gt; on the session bean its web.xml entry names
 * (JNDI-NAME, JNDI-INTERFACE).
 */
public class ManagedBeanJobsTest extends ServletTestBase {

	/**
	 * Files made through this rule are removed after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void clientConfigurationIsAScriptWithTheSuperClientsProfileTheVersionAndTheLicenceStatus() throws Exception {
		MockHttpServletResponse response = call("ClientConfigurationServletImpl", "com.solsarel.servlets.beans.ClientConfigurationServlet",
				new MockHttpServletRequest("GET", "/loom-portal/ClientConfigurationServlet/getdefaultconfig"));

		String script = response.getContentAsString();
		// The script must start as a client object, contain the configured version and a licence
		// status, and end with the closing brace.
		assertTrue(script, script.startsWith("var client = {oemName: '") && script.contains("version: '" + DefaultConfiguration.getPropertyValue("version") + "'")
				&& script.contains("licenseStatus: '") && script.endsWith("};"));
	}

	@Test
	public void initOnAnInitializedDatabaseCreatesNoSecondSuperClient() throws Exception {
		MockHttpServletResponse response = call("LoomInitManagerImpl", "com.solsarel.base.beans.LoomInitManager",
				new MockHttpServletRequest("GET", "/loom-portal/LoomInitManager/InitDB"));

		// The super client exists already, so InitDB reports an error, and afterwards the count of
		// clients named super is still one.
		assertTrue(response.getErrorMessage(), response.getErrorMessage().startsWith("Something went wrong while initialization"));
		asAdmin(new Object());
		assertEquals(1, InjectionHelper.entityManager.createQuery("select c from Client c where c.name = 'super'").getResultList().size());
		InjectionHelper.endTransaction();
	}

	@Test
	public void updateBringsTheDatabaseToTheRevisionOfTheSettings() throws Exception {
		asAdmin(new Object());
		// Deleting the super client's revision setting makes Update start from the beginning; the
		// transaction is ended before the servlet runs.
		InjectionHelper.entityManager.createQuery("delete from SystemConfigurationProperty p where p.name = 'revision' and p.client = :c")
				.setParameter("c", admin().getClient()).executeUpdate();
		InjectionHelper.endTransaction();

		MockHttpServletResponse response = call("UpdateManagerImpl", "com.solsarel.base.beans.UpdateManager",
				new MockHttpServletRequest("GET", "/loom-portal/UpdateManager/Update"));

		// The response ends with the revision reached, which is 1 after a run from the beginning.
		assertTrue(response.getContentAsString(), response.getContentAsString().endsWith("Revision after succsessfull update: 1"));
		asAdmin(new Object());
		SystemConfigurationProperty revision = (SystemConfigurationProperty) InjectionHelper.entityManager
				.createQuery("select p from SystemConfigurationProperty p where p.name = 'revision' and p.client = :c")
				.setParameter("c", admin().getClient()).getSingleResult();
		InjectionHelper.endTransaction();
		assertEquals("1", revision.getValue());
	}

	@Test
	public void registrationLinkConfirmsTheUserAndRedirectsWithHisCredentials() throws Exception {
		// Base 36 of nanoTime gives a key that is unlikely to clash with earlier runs.
		String key = "reg" + Long.toString(System.nanoTime(), 36);
		asAdmin(new Object());
		User user = admin();
		user.setRegistrationKey(key);
		// The expected redirect appends the Base64 of the trimmed email and password, joined by a
		// colon, to index.htm.
		String credentials = Base64.getEncoder().encodeToString((user.getEmail().trim() + ":" + user.getPassword().trim()).getBytes(StandardCharsets.UTF_8));
		InjectionHelper.endTransaction();

		MockHttpServletResponse response = call("RegistrationServletBeanImpl", "com.solsarel.identity.beans.RegistrationServletBean",
				new MockHttpServletRequest("GET", "/loom-portal/registration/" + key + "/ConfirmRegistration"));

		assertEquals("/loom-portal/index.htm" + credentials, response.getRedirectedUrl());
		asAdmin(new Object());
		assertTrue(admin().isConfirmed());
		// The key is cleared again so the shared admin user keeps no registration key.
		admin().setRegistrationKey(null);
		InjectionHelper.endTransaction();
	}

	@Test
	public void signavioRegistrationMailsTheActivationLinkThatRegistersTheUserInAClientOfHisCompany() throws Exception {
		// Starts the stub server with the configured security id; start(0) picks a free port and
		// returns the address that the server setting is pointed at.
		SignavioServer signavio = new SignavioServer(DefaultConfiguration.getPropertyValue("signavio-securityid"));
		String strServer = DefaultConfiguration.getPropertyValue("signavio-server");
		DefaultConfiguration.properties.setProperty("signavio-server", signavio.start(0));
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			String name = "sig" + Long.toString(System.nanoTime(), 36);
			MockHttpServletRequest registration = new MockHttpServletRequest("POST", "/loom-portal/registration/SignavioRegistration");
			registration.setParameter("username", name);
			registration.setParameter("email", name + "@localhost");
			registration.setParameter("password", "secret");
			registration.setParameter("corporation", name);
			registration.setParameter("namefirst", "Ada");
			registration.setParameter("namelast", "Lovelace");
			MockHttpServletResponse response = call("RegistrationServletBeanImpl", "com.solsarel.identity.beans.RegistrationServletBean", registration);
			// The redirect must carry the success message; if it does not, the servlet's error
			// message is shown.
			assertTrue(response.getErrorMessage(), String.valueOf(response.getRedirectedUrl()).contains("/loom-portal/index.htm?message=Ihre%20Registrierung%20war%20erfolgreich"));

			LoomEmailManagerImpl emailManager = asAdmin(new LoomEmailManagerImpl());
			// Points the admin client's SMTP profile at GreenMail so the queued activation mail is
			// delivered there.
			ClientProfile profile = admin().getClient().getClientProfile();
			profile.setSmtpHost("localhost");
			profile.setSmtpPort((long) greenMail.getSmtp().getPort());
			profile.setDefaultEmail("portal@localhost");
			// The mail is found through its recipient list, which contains the address unique to
			// this run.
			DelayedMail mail = (DelayedMail) InjectionHelper.entityManager.createQuery("select m from DelayedMail m where m.mailTo like :to")
					.setParameter("to", "%" + name + "@localhost%").getSingleResult();
			assertTrue(emailManager.sendDelayedEmail(mail.getId()));
			// The transaction is marked for rollback so the profile changes and the queued mail
			// are not kept.
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
			InjectionHelper.endTransaction();
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			String text = (String) greenMail.getReceivedMessages()[0].getContent();
			// Group 1 captures the pid from the activation link in the mail text; that pid is then
			// sent back as a parameter.
			Matcher link = Pattern.compile("Hello Ada Lovelace, .*http://\\S+/loom-portal/registration/SignavioActivation\\?pid=(\\S+)").matcher(text);
			assertTrue(text, link.find());

			MockHttpServletRequest activation = new MockHttpServletRequest("GET", "/loom-portal/registration/SignavioActivation");
			activation.setParameter("pid", link.group(1));
			response = call("RegistrationServletBeanImpl", "com.solsarel.identity.beans.RegistrationServletBean", activation);

			// The stub must report the address as registered, and the user must be confirmed in a
			// client named after the corporation field.
			assertTrue(response.getErrorMessage(), signavio.isRegistered(name + "@localhost"));
			asAdmin(new Object());
			User user = (User) InjectionHelper.entityManager.createQuery("select u from User u where u.email = :e").setParameter("e", name + "@localhost").getSingleResult();
			assertTrue(user.isConfirmed());
			assertEquals(name, user.getClient().getName());
			InjectionHelper.endTransaction();
		} finally {
			DefaultConfiguration.properties.setProperty("signavio-server", strServer);
			greenMail.stop();
			signavio.stop();
		}
	}

	@Test
	public void graphReportDrawsTheProcessDefinitionAsPng() throws Exception {
		ProcessDefinition pd = FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/Graph.report");
		request.setParameter("id", pd.getId().toString());

		MockHttpServletResponse response = call("ReportingServletImpl", "com.solsarel.servlets.beans.ReportingServlet", request);

		// In a PNG file, bytes 1 to 3 are the letters PNG, after the first signature byte.
		assertEquals("PNG", new String(response.getContentAsByteArray(), 1, 3, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void formStartsAnInstanceOfTheNamedProcessAndRedirectsToTheSuccessPage() throws Exception {
		FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		String name = "Form" + Long.toString(System.nanoTime(), 36);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/loom-portal/FormProcessStartServlet/StartProcessInstance");
		request.setContextPath("/loom-portal");
		request.setContentType("multipart/form-data; boundary=B");
		// namingfields names the form field whose value becomes the instance name, so the instance
		// can then be found by that name.
		request.setContent(("--B\r\nContent-Disposition: form-data; name=\"processdefinition\"\r\n\r\n" + FormStartJobsTest.PROCESS + "\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"namingfields\"\r\n\r\nnachname\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"nachname\"\r\n\r\n" + name + "\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8));

		MockHttpServletResponse response = call("FormProcessStartServletImpl", "com.solsarel.servlets.beans.FormProcessStartServlet", request);

		// The success page gets the instance name after the &#160; separators in its fragment.
		assertTrue(response.getRedirectedUrl(), response.getRedirectedUrl().startsWith("/loom-portal/custom/super/response_success.htm#err=Started&#160;Instance:&#160;" + name));
		asAdmin(new Object());
		assertEquals(1, InjectionHelper.entityManager.createQuery("select p from ProcessInstance p where p.name = :n").setParameter("n", name).getResultList().size());
		InjectionHelper.endTransaction();
	}

	@Test
	public void formForwardsToAnAddressOfThisHostAndToTheSuccessPageOtherwise() throws Exception {
		FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		// Three forwards are tried: a path, an address on localhost, and one on another host. The
		// first two must be followed as given, and the third is replaced by the success page.
		for (String forward : new String[] { "/loom-portal/custom/super/thanks.htm", "http://localhost/loom-portal/thanks.htm", "http://www.example.org/thanks.htm" }) {
			MockHttpServletRequest request = upload("/loom-portal/FormProcessStartServlet/StartProcessInstance", "file", "note.txt", "text/plain",
					"note".getBytes(StandardCharsets.UTF_8), "processdefinition", FormStartJobsTest.PROCESS, "forward", forward);
			request.setContextPath("/loom-portal");

			String redirect = call("FormProcessStartServletImpl", "com.solsarel.servlets.beans.FormProcessStartServlet", request).getRedirectedUrl();

			assertTrue(redirect, forward.contains("example.org") ? redirect.startsWith("/loom-portal/custom/super/response_success.htm") : redirect.equals(forward));
		}
	}

	@Test
	public void processArchiveUploadIsDeployedAndPublished() throws Exception {
		grantAdmin("deployer");
		// Versions are counted before the upload, so the test holds even when definitions with
		// this name already exist.
		long before = versions(FormStartJobsTest.PROCESS);
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		zip.putNextEntry(new ZipEntry("processdefinition.xml"));
		// owner, deployer and starter all() open the definition to every user.
		zip.write(("<process-definition name='" + FormStartJobsTest.PROCESS + "' owner='all()' deployer='all()' starter='all()'><start-state name='start'><transition name='go' to='wait'/></start-state>"
				+ "<state name='wait'><transition name='done' to='end'/></state><end-state name='end'/></process-definition>").getBytes(StandardCharsets.UTF_8));
		zip.close();

		MockHttpServletResponse response = call("PDLDeploymentServletImpl", "com.solsarel.servlets.beans.PDLDeploymentServlet",
				upload("/loom-portal/PDLDeploymentServlet/Deploy", "file", "process.zip", "application/zip", archive.toByteArray(), "publish", "true"));

		assertEquals(response.getErrorMessage(), 200, response.getStatus());
		assertEquals(before + 1, versions(FormStartJobsTest.PROCESS));
	}

	@Test
	public void fileUploadedForAProcessIsStoredWithTheDefinition() throws Exception {
		ProcessDefinition pd = FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		// The admin gets both roles before uploading a file for the definition.
		grantAdmin("processdesigner", "processmanager");
		String name = "manual" + Long.toString(System.nanoTime(), 36) + ".txt";

		MockHttpServletResponse response = call("PDLUploadServletImpl", "com.solsarel.servlets.beans.PDLUploadServlet",
				upload("/loom-portal/PDLUploadServlet/Upload", "file", name, "text/plain", "read me".getBytes(StandardCharsets.UTF_8), "pd_name", FormStartJobsTest.PROCESS));

		assertEquals(response.getErrorMessage(), 200, response.getStatus());
		asAdmin(new Object());
		// The document must lie in the parent folder of the definition it was uploaded for.
		assertEquals(1, InjectionHelper.entityManager.createQuery("select d from Document d where d.name = :n and d.parentFolder = :f")
				.setParameter("n", name).setParameter("f", InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId()).getParentFolder())
				.getResultList().size());
		InjectionHelper.endTransaction();
	}

	@Test
	public void xlsSheetIsConvertedToATabSeparatedFile() throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		sheet.createRow(0).createCell(0).setCellValue("name");
		sheet.getRow(0).createCell(1).setCellValue("ort");
		sheet.createRow(1).createCell(0).setCellValue("Meier");
		sheet.getRow(1).createCell(1).setCellValue("Bern");
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		workbook.write(xls);
		// The output path is sent as the FILEPATHFOROUTPUTFILE field, and the servlet writes the
		// file there.
		File csv = temp.newFile("out.csv");

		MockHttpServletResponse response = call("ConvertXLS2CSVServletImpl", "com.solsarel.servlets.beans.ConvertXLS2CSVServlet",
				upload("/loom-portal/ConvertXLS2CSVServlet/Upload", "file", "list.xls", "application/vnd.ms-excel", xls.toByteArray(), "FILEPATHFOROUTPUTFILE", csv.getPath()));

		assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("[OK]"));
		// Each cell is followed by a tab, the last one included, so every line ends with a tab.
		assertEquals(Arrays.asList("name\tort\t", "Meier\tBern\t"), Files.readAllLines(csv.toPath()));
	}

	@Test
	public void xlsRowsStartOneInstanceEachWithTheColumnsAsVariables() throws Exception {
		FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		String name = "Xls" + Long.toString(System.nanoTime(), 36);
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		sheet.createRow(0).createCell(0).setCellValue("nachname");
		sheet.getRow(0).createCell(1).setCellValue("ort");
		sheet.createRow(1).createCell(0).setCellValue(name);
		sheet.getRow(1).createCell(1).setCellValue("Bern");
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		workbook.write(xls);

		MockHttpServletResponse response = call("XLSProcessStartServletImpl", "com.solsarel.servlets.beans.XLSProcessStartServlet",
				upload("/loom-portal/XLSProcessStartServlet/Upload", "file", "start.xls", "application/vnd.ms-excel", xls.toByteArray(),
						"PROCESSDEFINITIONNAME", FormStartJobsTest.PROCESS, "PROCESSINSTANCENAME", "0~1"));

		assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("[OK]"));
		asAdmin(new Object());
		ProcessInstance pi = (ProcessInstance) InjectionHelper.entityManager.createQuery("select p from ProcessInstance p where p.name = :n")
				.setParameter("n", name + "Bern").getSingleResult();
		// The header row supplies the variable names, so column ort becomes the variable ort.
		assertEquals("Bern", pi.getInstance(ContextInstance.class).getVariable("ort"));
		InjectionHelper.endTransaction();
	}

	@Test
	public void smallExcelUploadIsCheckedAndStoredWithTheInstance() throws Exception {
		FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		// The instance is created first, because its id ties the upload to it.
		ProcessInstance pi = asAdmin(new ProcessInstanceManagerImpl()).createProcessInstanceByPDName(FormStartJobsTest.PROCESS, new WSEntity(), new WSEntity());
		InjectionHelper.endTransaction();
		XSSFWorkbook workbook = new XSSFWorkbook();
		workbook.createSheet("a").createRow(0).createCell(0).setCellValue("Meier");
		workbook.createSheet("b").createRow(0).createCell(0).setCellValue("Bern");
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		workbook.write(xlsx);

		MockHttpServletResponse response = call("DMSManagerImpl", "com.solsarel.dms.beans.DMSManager", upload("/loom-portal/DMSManager/Upload", "file",
				"list.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx.toByteArray(), "id", pi.getId().toString()));

		// The answer starts with [OK] and the stored file name, and the document is listed under
		// the instance.
		assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("[OK] list.xlsx"));
		assertEquals("list.xlsx", asAdmin(new DocumentManagerImpl()).getDocumentsByEntity("ProcessInstance", pi.getId()).get(0).getName());
		InjectionHelper.endTransaction();
	}

	@Test
	public void publishedCertificateIsAddedToTheTrustStoreUnderItsDomain() throws Exception {
		File trustStore = temp.newFile("truststore.jks");
		// The trust store and its password point at a temporary file and are cleared in finally.
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			MockHttpServletResponse response = call("PublishCertificateServletImpl", "com.solsarel.servlets.beans.PublishCertificateServlet",
					upload("/loom-portal/PublishCertificateServlet/PublishCertificate", "certificates", "loom.pem", "application/x-pem-file",
							CERTIFICATE.getBytes(StandardCharsets.US_ASCII), "domain", "localhost"));

			assertEquals("added certificate for domain localhost", response.getContentAsString());
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(new FileInputStream(trustStore), "changeit".toCharArray());
			// The certificate is stored under the domain as its alias.
			assertEquals("CN=loom.example", ((X509Certificate) keyStore.getCertificate("localhost")).getSubjectX500Principal().getName());
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	/** a self-signed certificate for CN=loom.example */
	private static final String CERTIFICATE = ""
			+ "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBhjCCASugAwIBAgIUCPkuSFqVg9N5jDJnmIKOgOpNM2AwCgYIKoZIzj0EAwIw\n"
			+ "FzEVMBMGA1UEAwwMbG9vbS5leGFtcGxlMCAXDTI2MTIxMjE0MTU1OFoYDzIxMjYx\n"
			+ "MTE4MTQxNTU4WjAXMRUwEwYDVQQDDAxsb29tLmV4YW1wbGUwWTATBgcqhkjOPQIB\n"
			+ "BggqhkjOPQMBBwNCAASu2QKKgXtnA3XDpoIeDcgjTODP9J/Z7DUbHTldJR/J0Gm1\n"
			+ "THAchqQGoyUWMO7u9LkhOCoPp0dtiAnneI1o719vo1MwUTAdBgNVHQ4EFgQUYK6H\n"
			+ "67aKYpBFg87YdrxgZo0sEdwwHwYDVR0jBBgwFoAUYK6H67aKYpBFg87YdrxgZo0s\n"
			+ "EdwwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAlWRxQCWCQuyK\n"
			+ "JXhPujcS+T2m+7aJE8RY+XF752Z0LWACIQCA9fkbq/5fV7ZL0SvRTQm5z0yJD2HC\n"
			+ "gkPdHSCF//7c4w==\n"
			+ "-----END CERTIFICATE-----\n";

	/**
	 * Counts the definitions with the given name inside a short admin transaction of its own.
	 */
	private static long versions(String strNameGot) throws Exception {
		asAdmin(new Object());
		long count = (Long) InjectionHelper.entityManager.createQuery("select count(p) from ProcessDefinition p where p.name = :n")
				.setParameter("n", strNameGot).getSingleResult();
		InjectionHelper.endTransaction();
		return count;
	}

	/** a multipart POST with one file (part partName) and form fields */
	private static MockHttpServletRequest upload(String uri, String partName, String fileName, String contentType, byte[] content, String... fields) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields come as name and value pairs; i steps by two, so an odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < fields.length; i += 2) {
			body.writeBytes(("--B\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.writeBytes(("--B\r\nContent-Disposition: form-data; name=\"" + partName + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		// The closing boundary ends with two dashes, after the file content.
		body.writeBytes("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		request.setContentType("multipart/form-data; boundary=B");
		request.setContent(body.toByteArray());
		return request;
	}

	/** the request through a ManagedServlet configured as in web.xml for the bean java:app/loom-ejb/&lt;impl&gt; */
	static MockHttpServletResponse call(String strImplGot, String strInterfaceGot, MockHttpServletRequest requestGot) throws Exception {
		// The servlet name is the implementation name with Impl removed, for example
		// ClientConfigurationServletImpl gives ClientConfigurationServlet.
		MockServletConfig config = new MockServletConfig(strImplGot.replace("Impl", ""));
		config.addInitParameter(ManagedServlet.strPARAMETER_JNDI_NAME, "java:app/loom-ejb/" + strImplGot);
		config.addInitParameter(ManagedServlet.strPARAMETER_JNDI_INTERFACE, strInterfaceGot);
		ManagedServlet servlet = new ManagedServlet();
		servlet.init(config);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The request runs as admin, and the transaction is ended before the response is returned.
		asAdmin(servlet).service(requestGot, response);
		InjectionHelper.endTransaction();
		return response;
	}
}
