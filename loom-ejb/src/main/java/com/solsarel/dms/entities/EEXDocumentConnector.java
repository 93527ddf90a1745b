/*
 * Entity subtype of DocumentConnector, stored under discriminator "EEX", whose content is read
 * from the server reached through EEXHelper. getInputStream logs on with the helper's default user
 * and password constants and a German locale, reads the document for this connector's uid, and
 * logs off in a finally block, so the session ends whether the read succeeds or throws.
 * getOutputStream returns null.
 */
package com.solsarel.dms.entities;

import com.solsarel.dms.DMSException;
import com.solsarel.dms.eex.EEXHelper;

import de.easy.e3.comps.ejb.SecurityContextVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *	A EEX document connector maps the Documents file content to eex server.
 */
@Entity
@DiscriminatorValue("EEX")

/**JAXB annotations*/
@XmlRootElement
public class EEXDocumentConnector extends DocumentConnector {

	private static final long serialVersionUID = -6295038611284036549L;

	@Override
	@Transient
	@XmlTransient
	public InputStream getInputStream() throws IOException {

		InputStream is = null;
		ByteArrayOutputStream baos = null;

		SecurityContextVO securityContext = null;
		try {
			
			securityContext = EEXHelper.logon(EEXHelper.strDEFAULT_EEX_USER, EEXHelper.strDEFAULT_EEX_PW,
					new Locale("DE"));

			baos = new ByteArrayOutputStream();
			// The whole document is buffered in memory before logoff, so the returned stream stays
			// readable after the session has been closed.
			EEXHelper.readDocument(securityContext, this.getUid(), 0, baos);
			is = new ByteArrayInputStream(baos.toByteArray());
			baos.close();

		}catch (DMSException e) {
			throw e;
		} 
		catch (Exception e) {
			throw new DMSException(e);
		} finally {
			EEXHelper.logoff(securityContext);
		}


		return is;
	}

	@Override
	@Transient
	@XmlTransient
	public OutputStream getOutputStream() throws IOException {

		return null;

	}

}
