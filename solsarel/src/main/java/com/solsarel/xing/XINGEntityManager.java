/*
 * Turns a named web page into a Java bean. The page of base URL plus name is fetched, with Basic
 * authentication when a user is set, and transformed by an XSL into a bean tree. That tree names
 * the bean's class and gives its fields. An instance of that class is created, given the tree's id
 * if it is an ExternalBean, and filled field by field through its setters. Every failure reaches
 * the caller as an IOException.
 */
package com.solsarel.xing;

import com.solsarel.util.hibernate.BeanPropertie;
import com.solsarel.util.hibernate.ExternalBean;
import com.solsarel.util.xml.XSLTransformer;
import com.solsarel.util.xml.XmlBean;
import com.solsarel.util.xml.XmlTree;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Loads external beans from a web site: the page of a name is read from the site's URL and turned
 * into a bean definition (&lt;bean id=".." class=".."&gt;&lt;field name=".." value=".."/&gt;&lt;/bean&gt;)
 * through an XSL.
 */
public class XINGEntityManager {

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Base URL; each page name is appended to it unchanged, with no separator or encoding added.
	 */
	private String strUrl;
	private String strXslPath;
	private String strUser;
	private String strPassword;

	public XINGEntityManager(String strUrlGot, String strXslPathGot, String strUserGot, String strPasswordGot) {
		strUrl = strUrlGot;
		strXslPath = strXslPathGot;
		strUser = strUserGot;
		strPassword = strPasswordGot;
	}

	/**
	 * Reads the page <code>url + strNameGot</code> and returns the bean the XSL makes of it.
	 */
	public Object find(Object objKeyGot, String strNameGot) throws IOException {
		URLConnection connection = new URL(strUrl + strNameGot).openConnection();
		// Credentials are sent only when a user is set; the header carries "user:password" as
		// UTF-8 bytes in Base64.
		if (strUser != null) {
			String strAuth = strUser + ":" + strPassword;
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(strAuth.getBytes(StandardCharsets.UTF_8)));
		}
		XmlTree xmlTree;
		// The page stream closes once the transform is done, and a SAXException is wrapped so
		// callers handle only IOException.
		try (InputStream isPage = connection.getInputStream()) {
			xmlTree = XSLTransformer.getInstance().transformeToXmlTree(strXslPath, isPage);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		if (xmlTree == null) {
			throw new IOException("page " + strNameGot + " could not be transformed with " + strXslPath);
		}
		XmlBean xmlBean = new XmlBean(xmlTree);
		Object objBean;
		try {
			// The bean class needs a public no-argument constructor; any failure to make an
			// instance becomes an IOException naming the page.
			objBean = xmlBean.getBeansClass().getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IOException("no bean class for " + strNameGot, e);
		}
		if (objBean instanceof ExternalBean) {
			((ExternalBean) objBean).setID(xmlBean.getIdAsString());
		}
		try {
			// Each field child gives a property name, and its value from the bean tree is passed
			// to that property's setter.
			for (XmlTree xmlField : xmlTree.getChilds("field")) {
				String strField = xmlField.getAttributeAsString(XmlBean.strNAME);
				new BeanPropertie(objBean.getClass(), strField).invokeSetter(objBean, new Object[] {xmlBean.getFieldValue(strField)});
			}
		} catch (InvocationTargetException e) {
			throw new IOException("fields of " + strNameGot + " could not be set", e);
		}
		logger.debug("found " + strNameGot + " as " + objBean);
		return objBean;
	}
}
