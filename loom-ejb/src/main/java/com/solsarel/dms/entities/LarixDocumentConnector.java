/*
 * Entity subtype of DocumentConnector, stored under discriminator "LARIX", that reads content
 * through LarixHelper. getInputStream logs on with the helper's default user, password and client
 * constants, reads the document for this connector's uid, copies it into memory and logs off in a
 * finally block. getOutputStream returns null.
 */
package com.solsarel.dms.entities;

import com.solsarel.dms.DMSException;
import com.solsarel.dms.larix.LarixHelper;
import com.sydador.connector.SaClassicConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

/**
 *	LarixDMS document connector
 */
@Entity
@DiscriminatorValue(value = "LARIX")
public class LarixDocumentConnector extends DocumentConnector {
	
private static final long serialVersionUID = 2410368698106808773L;

	@Override
	@Transient
	@XmlTransient
	public InputStream getInputStream() throws IOException {

		ByteArrayInputStream bais = null;
		InputStream is = null;


		SaClassicConnector connectorGot = null;
		try {
			connectorGot = LarixHelper.logon(LarixHelper.strDEFAULT_LARIX_USER, LarixHelper.strDEFAULT_LARIX_PW, 3,LarixHelper.strDEFAULT_LARIX_CLIENT);

			//read the document
			is = LarixHelper.readDocument(connectorGot, this.getUid(), 1);

			// The bytes are copied one at a time into a buffer, so the returned stream no longer
			// depends on the session that the finally block ends.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int i = 0;
			while ( (i = is.read() ) != -1) {
				baos.write(i);
			}
			bais = new ByteArrayInputStream(baos.toByteArray());

			is.close();

		} catch (Exception e) {
			throw new DMSException(e);
		} finally {

			//logoff
			LarixHelper.logoff(connectorGot);


		}
		return bais;
	}

	@Override
	@Transient
	@XmlTransient
	public OutputStream getOutputStream() throws IOException {

		return null;

	}

}
