package com.solsarel.dms.entities;

import com.solsarel.base.LoomException;
import com.solsarel.util.annotations.Label;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

import javax.persistence.Transient;
import javax.sql.rowset.serial.SerialClob;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *	LoomTextData as the representative of the textual DB stored data.<br>
 *	Available size depends on the DB user´s configuration.
 */
@XmlRootElement
public abstract class TextData extends DocumentData {

	private static final long serialVersionUID = -2147645474702273478L;

	public abstract Clob getContent();
	public abstract void setContent(Clob contentGot);

	/**
	 * Getter for the clob content as string.
	 * 
	 * @return the content as string
	 */
	@Label(de="Inhalt", en="Content")
	@Transient
	@XmlTransient
	public String getStringValue() {
		
		String strContent = null;
		
		try {
			//get the char array from the SQL-Clob as character stream, read into char array 
			char[] temp = new char[(int) this.getContent().length()];
			Reader reader = this.getContent().getCharacterStream();
			int offset = 0;
			int count;
			while (offset < temp.length && (count = reader.read(temp, offset, temp.length - offset)) != -1) {
				offset += count;
			}
			
			//and create the string from chars
			strContent = new String(temp);
			
		} catch (SQLException e) {
			throw new LoomException(e);
		} catch (IOException e) {
			throw new LoomException(e);
		}
		
		return strContent;
	}
	
	/**
	 * Setter for the clob content as string.
	 * 
	 * @param strContentGot the content as string
	 */
	public void setStringValue(String strContentGot) {
		
		SerialClob clob = null;
		try {
			// A null argument throws a NullPointerException. If the SerialClob cannot be built,
			// the error is only printed and the content is set to null.
			clob = new SerialClob(strContentGot.toCharArray());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.setContent(clob);
		
	}

}
