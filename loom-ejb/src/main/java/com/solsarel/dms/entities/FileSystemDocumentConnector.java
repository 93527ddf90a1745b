package com.solsarel.dms.entities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *	<b>File/Path resource mapping</b><br>
 *	A file system document connector maps the Documents file content to one external File. 
 */
@Entity
@DiscriminatorValue("FILE")

/**JAXB annotations*/
@XmlRootElement
public class FileSystemDocumentConnector extends DocumentConnector{
	
	private static final long serialVersionUID = -4313082395750958387L;

	@Override
	@Transient
	@XmlTransient
	public InputStream getInputStream() throws IOException {

		/**
		 * File based connector means that a documents content is stored within an external system
		 * that data is never copied to DMS. 
		 * Therefore files have to be read from disk on every get and written into disk for save.
		 */
		File file = new File(this.getPath());
		// Throws FileNotFoundException when the path does not exist. The caller owns the stream
		// and must close it.
		return new FileInputStream(file);
	}

	
	@Override
	@Transient
	@XmlTransient
	public OutputStream getOutputStream() throws IOException {

		


		/**
		 * File based connector means that a documents content is stored within an external system
		 * that data is never copied to DMS. 
		 * Therefore files have to be read from disk on every get and written into disk for save.
		 */

		File file = new File(this.getPath());

	
		//support windows and unix components for path
		String[] pathSplit = null;                 
		String stringDirectories ="";              //default case -> no directory structure, just set the name
		int iIndexPathSeparator = 0;

	
		// Forward slashes take precedence; the backslash branch is used only when the path
		// contains no '/'.
		if(this.getPath().contains("/")){
			pathSplit = this.getPath().split("/");

			iIndexPathSeparator = this.getPath().lastIndexOf("/");            

		}else if(this.getPath().contains("\\")){

			pathSplit = this.getPath().split("\\\\");

			iIndexPathSeparator = this.getPath().lastIndexOf("\\");

		}

		//get the folders for the path
		if(pathSplit != null && pathSplit.length > 0){
			// For "a/b/c.txt" the separator index is 3, giving "a/b". For "/c.txt" the result is
			// the empty string, and mkdirs on it creates nothing.
			stringDirectories = this.getPath().substring(0, iIndexPathSeparator);

			//ensure local saving folder structure consists
			new File(stringDirectories).mkdirs(); 
		}

		// Creates the file or truncates an existing one.
		return new FileOutputStream(file);
	}
	
}
