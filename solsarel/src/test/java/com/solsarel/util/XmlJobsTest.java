/*
 * Exercises the XML utilities end to end on files written into a JUnit temporary folder. The tests
 * cover four paths: one stylesheet applied to several inputs with the results joined into one
 * output, an XML string parsed into a tree and read through a bean view, an HTML page mapped by a
 * stylesheet into a Person through XINGEntityManager, and a stylesheet result returned as a tree.
 * The write helper and the TemporaryFolder rule share each test's folder, which JUnit creates
 * before each test and deletes after it.
 */
package com.solsarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.util.hibernate.ExternalBean;
import com.solsarel.util.xml.WSDL2JS;
import com.solsarel.util.xml.XSLTransformer;
import com.solsarel.util.xml.XmlBean;
import com.solsarel.util.xml.XmlTree;
import com.solsarel.xing.XINGEntityManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the named file in the per-test folder and writes the content as UTF-8.
	 * TemporaryFolder.newFile throws if that name already exists, so the file names must differ
	 * within one test.
	 */
	private File write(String strName, String strContent) throws Exception {
		File file = tmp.newFile(strName);
		Files.write(file.toPath(), strContent.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void wsdl2jsTransformsEveryInputIntoOneOutput() throws Exception {
		File xsl = write("t.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/service'>var <xsl:value-of select='@name'/>;</xsl:template></xsl:stylesheet>");
		File a = write("a.wsdl", "<service name='Orders'/>");
		File b = write("b.wsdl", "<service name='Users'/>");
		File out = new File(tmp.getRoot(), "out.js");
		// The arguments go in this order: stylesheet URI, output path, then input URIs. The
		// expected text shows each input's result joined in argument order with no separator
		// between them.
		WSDL2JS.main(new String[] {xsl.toURI().toString(), out.getPath(), a.toURI().toString(), b.toURI().toString()});
		assertEquals("var Orders;var Users;", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void xmlTreeAndBeanReadWhatTheyLoad() throws Exception {
		XmlTree tree = XmlTree.load("<bean id='42' class='java.lang.StringBuilder'><field name='city' value='Bonn'/><field name='zip' value='53111'/></bean>");
		assertEquals("bean", tree.getTag());
		assertEquals(2, tree.getCountOfChilds());
		XmlBean bean = new XmlBean(tree);
		assertEquals(Long.valueOf(42), bean.getId());
		assertEquals(StringBuilder.class, bean.getBeansClass());
		assertEquals("Bonn", bean.getFieldValue("city"));
		bean.setFieldValue("zip", "10115");
		// Reloads the serialized tree, so this passes only if setFieldValue changed the same tree
		// that toString writes, not a separate copy held by the bean.
		assertEquals("10115", XmlTree.load(tree.toString()).getChildByAtribute("name", "zip").getAttribute("value"));
	}

	/**
	 * Target class named in the stylesheet's class attribute. The test expects its ID to come from
	 * the bean's id attribute and its name from the field named name. getDataSourceName always
	 * returns the fixed value shown here.
	 */
	public static class Person implements ExternalBean {
		private String id;
		private String name;
		public void setName(String strName) { name = strName; }
		public String getName() { return name; }
		public void setID(String strID) { id = strID; }
		public String getID() { return id; }
		public String getDataSourceName() { return "page"; }
		public String getDataSourceUrl() { return null; }
	}

	@Test
	public void html2XmlConverterTurnsAPageIntoABean() throws Exception {
		File xsl = write("page.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/html'><bean class='" + Person.class.getName() + "' id='{body/div[@class=\"profile\"]/@id}'><field name='name' value='{body/div[@class=\"profile\"]}'/></bean></xsl:template></xsl:stylesheet>");
		File dir = tmp.newFolder("site");
		// The file name equals the key passed to find, so the manager is expected to resolve that
		// key against the directory URI it was constructed with.
		Files.write(new File(dir, "Max_Mustermann").toPath(), "<html><body><div class='profile' id='4711'>Max</div></body></html>".getBytes(StandardCharsets.UTF_8));
		XINGEntityManager manager = new XINGEntityManager(dir.toURI().toString(), xsl.getPath(), "user", "secret");
		ExternalBean bean = (ExternalBean) manager.find(null, "Max_Mustermann");
		assertEquals("4711", bean.getID());
		assertEquals("Max", ((Person) bean).getName());
	}

	@Test
	public void xslTransformerMakesATree() throws Exception {
		File xsl = write("tree.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/list'><names><xsl:for-each select='item'><name><xsl:value-of select='.'/></name></xsl:for-each></names></xsl:template></xsl:stylesheet>");
		XmlTree tree = XSLTransformer.getInstance().transformeToXmlTree(xsl.getPath(),
				new ByteArrayInputStream("<list><item>a</item><item>b</item></list>".getBytes(StandardCharsets.UTF_8)));
		// for-each emits one name element per item, so the two items give two children. The
		// contains check confirms that the second item's text survived serialization.
		assertEquals(2, tree.getChilds("name").size());
		assertTrue(tree.toString().contains(">b<"));
	}
}
