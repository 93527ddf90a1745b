package com.solsarel.util;

import com.solsarel.base.LoomException;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.webservice.WSEntity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

public class HttpHelper {
	
	/**
	 * Instance logger; the static methods here do not use it.
	 */
	private Log logger = LogFactory.getLog( this.getClass());
	
	public static final String strSESSIONPARAMETER_INITIALCONTEXT = "JNDICONTEXT";
	public static final String strFILE_UPLOAD_LIST = "file_upload_list";
	public static final String strIS_MULTIPART_CONTENT = "is_multipart_content";
	public static final String strPARAMETER_NAME_NAME = "name";
	public static final String strPARAMETER_NAME_ID = "id";
	public static final String strPARAMETER_NAME_COMMENT = "comment";
	/**
	 * Name of the parameter for the entity class name
	 * */
	public static final String strPARAMETER_NAME_CLASSNAME = "entityClassName";
	
	/**
	 * This method adds documents to an existing folder <br>
	 * <br/>
	 *
	 * @param idFolderGot id of folder
	 * @param httpServletRequestGot
	 * @return information in string about success
	 */
	public static final String uploadDocumentsToFolder(Long idFolderGot, HttpServletRequest httpServletRequestGot, DocumentManager docManager) {
		String strMessage = "";
		// The multipart flag and file list are request attributes, set for example by
		// prepereRequestForPostFileUpload.
		if( Boolean.TRUE.equals( httpServletRequestGot.getAttribute( strIS_MULTIPART_CONTENT ) ) ) {
			String strComment = (String) httpServletRequestGot.getAttribute( strPARAMETER_NAME_COMMENT );
			try {
				strMessage = "[OK]\n";
				@SuppressWarnings("unchecked")
				List<FileItem> fileItems = (List<FileItem>) httpServletRequestGot.getAttribute( strFILE_UPLOAD_LIST );
				for( FileItem fileItem : fileItems ) {
					if( !fileItem.isFormField() ) {
						// Form fields are skipped; every other item is stored as a BlobDocument in
						// the given folder.
						Document createdDocument = docManager.createDocument( idFolderGot, fileItem.get(), fileItem.getName(), fileItem.getContentType(), strComment, BlobDocument.class );
						if( createdDocument!=null ) {
							strMessage += fileItem.getName() + " (" + fileItem.getContentType() + ") " + fileItem.getSize() + " Bytes\n";
						} else {
							strMessage += "[ERROR]: " + fileItem.getName() + " (" + fileItem.getContentType() + ") " + fileItem.getSize() + " Bytes\n";
							// One failed file turns the whole result header from OK to ERROR while
							// the remaining files are still processed.
							strMessage = strMessage.replace( "[OK]", "[ERROR]" );
						}
					} //END IF
				} // END FOR
			} catch( NumberFormatException e ) {
				strMessage += "given Slide id is wrong:" + idFolderGot + " \n";
			}//END TRY
			strMessage += "\n";
		} else { // if NO MULTIPART
			strMessage = "no multipart request";
		}
		return strMessage;
	}//END METHOD uploadDocumentsToFolder
	
	/**
	 * log out rolls back the logged in user on a session
	 * 
	 * @throws LoginException
	 */
	public static final void logout( WebServiceContext webserviceContextGot ) throws LoginException {
		HttpServletRequest httpServletRequestGot = (HttpServletRequest)webserviceContextGot.getMessageContext().get(MessageContext.SERVLET_REQUEST);
		logout( httpServletRequestGot );
	}//END METHOD logout
	
	/**
	 * log out rolls back the logged in user on a session
	 * 
	 * @throws LoginException
	 */
	public static final void logout( HttpServletRequest httpServletRequestGot ) throws LoginException {
		try {
			Subject subject = (Subject) new InitialContext().lookup( "java:comp/env/security/subject" );
	
			if( subject==null ) {
				throw new LoomException( "logout NOT sucessfuly!" );
			} else {
				LoginContext context = new LoginContext( "security.realm", subject );
				context.logout();
				httpServletRequestGot.getSession().invalidate();
			} //END IF
		} catch( NamingException e ) {
			throw new LoomException( e );
		} //END TRY
	}//END METHOD logout
	
	/**
	 * This method strips the path from a file name
	 *
	 * @param strFileNameGot
	 * @return trimmed name without path
	 */
	public static final String validateFileName( String strFileNameGot ) {
		String[] fileNameSplit = null;
		String strFileName = "";
		// A null name yields an empty string.
		if( strFileNameGot!=null ) {
			strFileName = strFileNameGot.trim();
			// Backslash paths are checked first, so a name with both separators is split only on
			// the backslash.
			if( strFileName.contains( "\\" ) ) {
				fileNameSplit = strFileName.split( "\\\\" );
				strFileName = fileNameSplit[fileNameSplit.length - 1];
			} else if( strFileName.contains( "/" ) ) {
				fileNameSplit = strFileName.split( "/" );
				strFileName = fileNameSplit[fileNameSplit.length - 1];
			}//END IF
		} //END IF
		return strFileName;
	}//END METHOD validateFileName

	/**
	 * This method normalize filename
	 *
	 * @param strFileNameGot
	 * @return name normalized to NFC
	 */
	public static final String normalizeFileName( String strFileNameGot ) {
		try {
			// Reencodes through the platform default charset before NFC normalization.
			strFileNameGot = new String(strFileNameGot.getBytes(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		strFileNameGot = Normalizer.normalize(strFileNameGot, Normalizer.Form.NFC);
		return strFileNameGot;
	}

	/**
	 * return requested Atribute or parameter
	 *
	 * @param strPropertyNameGot
	 * @return proper object
	 */
	public static final Object getAtributeParameter( String strPropertyNameGot, HttpServletRequest httpServletRequestGot ) {
		// Request attributes take precedence over request parameters of the same name.
		Object value = httpServletRequestGot.getAttribute( strPropertyNameGot );
		
		if( value==null ) {
			value = httpServletRequestGot.getParameter( strPropertyNameGot );
		}
		
		return value;
	}
	
	/**
	 * prepere httpServletRequestGot to simualte multipart filupload
	 * 
	 * @param strBase64BinaryGot
	 * @param strContentTypeGot
	 * @param strFileNameGot
	 * @throws IOException
	 */
	public static final void prepereRequestForPostFileUpload( HttpServletRequest httpServletRequestGot
			, String strBase64BinaryGot, String strContentTypeGot, String strFileNameGot ) throws IOException {
		
		// A null payload throws NullPointerException rather than leaving the request unchanged.
		if( strBase64BinaryGot!=null ) {
			//CREATES A FILEITEMLIST
			List<FileItem> fileItemList = new ArrayList<FileItem>();
			fileItemList.add( createFileItemFromBase64String( strBase64BinaryGot, strContentTypeGot, strFileNameGot ) );
			
			httpServletRequestGot.setAttribute( HttpHelper.strIS_MULTIPART_CONTENT, Boolean.TRUE);
			httpServletRequestGot.setAttribute( HttpHelper.strFILE_UPLOAD_LIST, fileItemList );
		} else {
			throw new NullPointerException("No content for fila upload: null");
		}
	}
	
	/**
	 * create a File from binarry content which has passed as a base64Encode string
	 * 
	 * @param strBase64BinaryGot
	 * @param strContentTypeGot
	 * @param strFileNameGot
	 * @return
	 * @throws IOException
	 */
	public static final FileItem createFileItemFromBase64String( String strBase64BinaryGot, String strContentTypeGot, String strFileNameGot ) throws IOException {
		FileItem fileItem = null;
		
		if( strBase64BinaryGot!=null ) {
			byte[] binaryDecoded = Base64.getMimeDecoder().decode( strBase64BinaryGot );
			fileItem = createFileItemFromBinary( binaryDecoded, strContentTypeGot, strFileNameGot );
		} else {
			throw new NullPointerException( "No content for fila upload: null" );
		}
		
		return fileItem;
	}
	
	/**
	 * create a FileItem from binary content
	 * 
	 * @param binaryGot
	 * @param strContentTypeGot
	 * @param strFileNameGot
	 * @return
	 * @throws IOException
	 */
	public static final FileItem createFileItemFromBinary( byte[] binaryGot, String strContentTypeGot, String strFileNameGot ) throws IOException {
		FileItem fileItem = null;
		//CREATE A FILEITEM WITH EXCEEDING THRESHOLD
		if( binaryGot!=null ) {
			// With a 16-byte threshold almost any content is written to a temporary file rather
			// than held in memory.
			int threshold = 16;
			FileItemFactory fileItemFactory = new DefaultFileItemFactory( threshold, null );
			// Field name is always binary and the item is never a form field.
			fileItem = fileItemFactory.createItem( "binary", strContentTypeGot, false, strFileNameGot );
			//WRITE CONTENT TO FILE
			OutputStream os = fileItem.getOutputStream();
			os.write( binaryGot );
			os.close();
		}
		
		return fileItem;
	}
	
	
	/**
	 * return the WSEntity passed in the request
	 *
	 * @return
	 */
	public static final WSEntity getWSEntity( HttpServletRequest httpServletRequestGot ) {
		return (WSEntity)getAtributeParameter( "entity", httpServletRequestGot );
	}
	
	/**
	 * return fileItems in request context
	 * 
	 * @param httpServletRequestGot
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static final List<FileItem> getFileItems( HttpServletRequest httpServletRequestGot ) {
		return (List<FileItem>) getAtributeParameter( HttpHelper.strFILE_UPLOAD_LIST, httpServletRequestGot );
	}
	
	/**
	 * expanding zip files in a list
	 * 
	 * @param fileList
	 * @return
	 * @throws IOException
	 */
	public static final List<FileItem> getNewFileItemListExpandingZipFiles( List<FileItem> fileList ) throws IOException {
		List<FileItem> fileItemsToReturn = new ArrayList<FileItem>();
		for( FileItem fileItem : fileList ) {
			if( !fileItem.isFormField() ) {
				String strItemName = HttpHelper.validateFileName( fileItem.getName() );
				// The check uses the path-stripped name and any name ending in zip, with or
				// without a dot, and is case sensitive.
				if( strItemName.endsWith("zip") ){
					// Each call uses its own temporary file.
					File file = File.createTempFile( "tmp", ".zip" );
					//buffered instream and outputstream
					InputStream fi = fileItem.getInputStream();
					BufferedInputStream is = new BufferedInputStream( fi);
					BufferedOutputStream os = new BufferedOutputStream( new FileOutputStream(file));
					byte[] buff = new byte[8192];
					int len;    
					// Copies until read returns zero or minus one.
					while ( 0 < (len = is.read(buff))) {
					    os.write(buff, 0, len);
					}
					//close buffers and inputstream
					is.close();
					os.flush();
					os.close();
					//EXPLODE ZIP
					Map<String,byte[]> fileMap = ZIPHelper.extractImageZIPFileslinear( file );
					file.delete();
					for( String fileName:fileMap.keySet() ) {
						byte[] binary = fileMap.get( fileName );
						//CREATES A FILEITEM WITH BINARY DATA
						String strContentType = URLConnection.guessContentTypeFromName( fileName );
						FileItem fileItemFromZIP = HttpHelper.createFileItemFromBinary( binary, strContentType!=null ? strContentType : "application/octet-stream", fileName );
						if( fileItemFromZIP!=null ){
							fileItemsToReturn.add(fileItemFromZIP);
						}
					}
				} else {
					// Non-zip files pass through unchanged, while form fields are dropped from the
					// result.
					fileItemsToReturn.add( fileItem );
				}
			}
		}
		return fileItemsToReturn;
	}
}
