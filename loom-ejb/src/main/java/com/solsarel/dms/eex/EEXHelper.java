package com.solsarel.dms.eex;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.DMSException;

import de.easy.e3.comps.ejb.SecurityContextVO;
import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.DocumentNotFoundException;
import de.easy.e3.comps.exceptions.PasswordExpiredException;
import de.easy.e3.comps.exceptions.SystemException;
import de.easy.e3.comps.interfaces.AttributeDescription;
import de.easy.e3.comps.interfaces.BlobInfo;
import de.easy.e3.comps.interfaces.Document;
import de.easy.e3.comps.interfaces.DocumentDelegate;
import de.easy.e3.comps.interfaces.DocumentEditingDelegate;
import de.easy.e3.comps.interfaces.DocumentSchema;
import de.easy.e3.comps.interfaces.DocumentsRetrievalDelegate;
import de.easy.e3.comps.interfaces.Resource;
import de.easy.e3.comps.interfaces.ResourceNode;
import de.easy.e3.comps.types.AttributeTO;
import de.easy.e3.comps.types.AttributeType;
import de.easy.e3.comps.types.BlobInfoTO;
import de.easy.e3.comps.types.DocumentsProcessingDelegate;
import de.easy.e3.comps.types.ResourceType;
import de.easy.e3.comps.types.ServiceProcessingDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EEXHelper
{

   private Log logger = LogFactory.getLog(getClass());

   public static final String strDEFAULT_EEX_USER=DefaultConfiguration.getPropertyValue("eex-user");
	public static final String strDEFAULT_EEX_PW=DefaultConfiguration.getPropertyValue("eex-pw");
   /**
    * The client is always the empty string and is not read from configuration.
    */
   public static final String strDEFAULT_EEX_CLIENT="";
	/**
	 * Unlike the other defaults, this field is not final, so it can be reassigned at runtime.
	 */
	public static String strDEFAULT_EEX_POOL=DefaultConfiguration.getPropertyValue("eex-default-pool");

	private static ServiceProcessingDelegate serviceProcessingDelegate;
	private static DocumentsProcessingDelegate documentsProcessingDelegate;	

	/**
	 * checks the connection to the server.
	 * 
	 * @throws DMSException
	 */
	public static final void info() throws DMSException
	{
		ServiceProcessingDelegate service;
		try
		{
			service = getServiceProcessingDelegate();
			// The implementation info is requested with a null argument, and the values are only
			// logged at warn level so they appear with default logging.
			Map info = service.getImplementationInfo(null);
         Log logger = LogFactory.getLog(EEXHelper.class);
         logger.warn("Implementation Info about deployment");
         logger.warn("Title: " + info.get("implementation.deployment.title"));
         logger.warn("Version: "+ info.get("implementation.deployment.version"));
         logger.warn("ConfigDir: "+ info.get("implementation.deployment.configdir"));
         logger.warn("");
         logger.warn("Implementation Info about client library");
         logger.warn("Version: " + info.get("implementation.client.version"));
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}

	}
	
	/**
	 * logout with the securitycontext got back from logon(...).
	 * 
	 * @param securityContextGot
	 * @throws DMSException
	 */
	public static final void logoff(SecurityContextVO securityContextGot) throws DMSException
	{
		ServiceProcessingDelegate spd = getServiceProcessingDelegate();
		try
		{
			spd.logout(securityContextGot);
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}
	}

	/**
	 *  login with the given userName and password on the eexsrv.
	 *  returns a valid securitycontext for any further action.
	 *  
	 * @param strUserGot
	 * @param strPasswordGot
	 * @param localeGot
	 * @return SecurityContextVO
	 * @throws DMSException 
	 */
	public static final SecurityContextVO logon(String strUserGot, String strPasswordGot, Locale localeGot) throws DMSException
	{
		ServiceProcessingDelegate spd = getServiceProcessingDelegate();
		Map values = new HashMap();
		SecurityContextVO securityContext = null;
		try
		{
			values.put("login.username", strUserGot);
			values.put("login.password", strPasswordGot);
			// Only the language part of the locale is sent. For example, new Locale("DE") is
			// normalized by Java to "de".
			values.put("localename", localeGot.getLanguage());
			// The licence override flag is sent with every login.
			values.put("login.licence.override", "true");
			securityContext = spd.login(values);
		}
		catch (PasswordExpiredException e)
		{
			// report it so the user can change his password
			values.put("login.newpassword", "new");
			throw new DMSException(e);
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}
		
		// An expired password is reported as a DMSException, so the context returned here comes
		// from a successful login.
		return securityContext;
	}

	/**
	 * main for testing
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception
	{
		SecurityContextVO securityContext = null;

		try
		{
         Log logger = LogFactory.getLog(EEXHelper.class);
         logger.warn("start EEXHelper test");
			// for serialisation of document Editing delegate
			System.setProperty("org.jboss.j2ee.Serialization", "true");
			info();
			securityContext = logon(strDEFAULT_EEX_USER,strDEFAULT_EEX_PW, new Locale("DE"));
			// logon throws a DMSException if the password has expired, so the test stops before
			// this line.
			logger.warn("InstanceReference: "+securityContext.getInstanceReference());
			logger.warn("Pools: " + Arrays.asList(getPools(securityContext)));
			logger.warn("Schemata: " + getSchemata(securityContext, strDEFAULT_EEX_POOL));
			String strFileName="/home/dev/tmp/miki.html";			//take a file
			FileInputStream fis=new FileInputStream(new File(strFileName));

			Properties properties=new Properties();
			properties.put("TITLE", strFileName);

			DocumentEditingDelegate documentEditingDelegate=
					createDocument(securityContext, fis, "miki.html", securityContext.getInstanceReference()+"/"+ strDEFAULT_EEX_POOL, "SAPR3", properties);
			fis.close();
			String strDocumentId=documentEditingDelegate.getId();
			String strDocumentReference=documentEditingDelegate.getReference();
			logger.warn("uploaded Document: " + strDocumentId+" Reference: "+strDocumentReference);
			FileOutputStream fos=new FileOutputStream(new File("/home/dev/tmp/tmp.html"));
			readDocument(securityContext, strDocumentReference, 0, fos);
			logger.warn("Document loaded: " + strDocumentReference);
			logger.warn("finish EEXHelper test");

		}
		catch (RuntimeException e)
		{
			throw e;
		}
		finally
		{
			// Logoff runs even when the logon or upload failed, so it may receive a null context.
			logoff(securityContext);
		}
	}

	/**
	 * returns the documentId when you pass in the DocumentEditingDelegate.
	 * 
	 * @param documentEditingDelegateGot
	 * @return
	 */
	public static final String getDocumentId(DocumentEditingDelegate documentEditingDelegateGot) throws DMSException
	{
		// This returns the reference rather than getId(); readDocument and getDocumentDelegate
		// take that reference to look up the document.
		String strId="";
		try
		{
			strId=documentEditingDelegateGot.getReference();
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}
		return strId;
	}


	public static final Context getJNDIContext(String strUserNameGot, String strPasswordGot) throws NamingException
	{
		Context context = null;
		try
		{
			Properties properties = new Properties();
			properties.put(Context.SECURITY_PRINCIPAL, strUserNameGot);
			// A null password is sent as an empty credential, so the Properties put does not get a
			// null value, which Hashtable rejects.
			if (strPasswordGot == null)
			{
				properties.put(Context.SECURITY_CREDENTIALS, "");
			}
			else
			{
				properties.put(Context.SECURITY_CREDENTIALS, strPasswordGot);
			}

			properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.security.jndi.JndiLoginInitialContextFactory");
			properties.put(Context.PROVIDER_URL, "jnp://172.16.230.128:1099");

			context = new InitialContext(properties);
		}
		catch (Exception e)
		{
			// Every failure, naming or otherwise, is turned into the same unchecked
			// SecurityException, and the cause is not kept.
			throw new SecurityException("Authentication failure");
		}

		return context;
	}

	/**
	 * reads the content of a blob of a doc from the eexsrv into the given stream.
	 * @param securityContext the user specific SecurityContext
	 * @param strDocumentIdGot the reference of the doc
	 * @param indexGot index of the blob within the doc
	 * @param outputStreamGot java.io.OutputStream the content is written to
	 * @return BlobInfo of the requested blob
	 * @throws IOException 
	 */
	public static final BlobInfo readDocument(SecurityContextVO securityContext, String strDocumentIdGot, int indexGot
															, OutputStream outputStreamGot) throws DMSException, IOException
	{
		BlobInfo blobInfoRequested = null;

		byte[] data = null;
		DocumentDelegate documentDelegate;
		try
		{
			documentDelegate = getDocumentDelegate(securityContext, strDocumentIdGot);
			Map map = new HashMap();
			BlobInfo[] blobInfos = documentDelegate.getBlobContents(map);
			// indexGot is zero-based, so a document with 2 blobs accepts 0 and 1 only. An index
			// equal to or past the length is reported as a DMSException rather than an
			// ArrayIndexOutOfBounds.
			if (blobInfos.length <= indexGot)
			{
				throw new DMSException("BlobInfo[" + indexGot + "] is not available for eex DocumentReference: "
						+strDocumentIdGot);
			}
			blobInfoRequested = blobInfos[indexGot];
			// Chunks are fetched for the same blob id until the server returns an empty array. The
			// empty last chunk is also written, which adds no bytes, so the stream gets exactly
			// the blob content.
			do
			{
				data = documentDelegate.readBlobData(blobInfoRequested.getId());
				outputStreamGot.write(data);
			}
			while (data.length > 0);
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (DocumentNotFoundException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}
		return blobInfoRequested;
	}

	/**
	 * register a doc on the eexsrv.
	 * @param inputStreamcontentGot java.io.InputStream
	 * @param strFileNameGot being used as BlobId
	 * @param poolReferenceGot must be a valid pool, get them with p{EEXHelper.getPools}
	 * @param schemaReferenceGot must be a valid schema, get them with p{EEXHelper.getSchemata}
	 * @param propertiesGot key value pairs with EEX useful tags, may be null
	 * @return DocumentEditingDelegate
	 * @throws IOException 
	 */
	public static final DocumentEditingDelegate createDocument(SecurityContextVO securityContext, InputStream inputStreamcontentGot
																				 , String strFileNameGot, String poolReferenceGot
																				 , String schemaReferenceGot, Properties propertiesGot)
			throws DMSException, IOException
	{
		DocumentEditingDelegate documentEditingDelegate = null;
		try
		{
			Map options = new HashMap();
			Document dataSource = null;
			// A null data source creates an empty document in the given pool and schema; the
			// content is added blob by blob afterwards.
			documentEditingDelegate = getDocumentsProcessingDelegate().createDocument(securityContext, dataSource, poolReferenceGot
																				, schemaReferenceGot, options);
			BlobInfo[] blobs = new BlobInfo[1];
			Map fileProperties = new HashMap();
			fileProperties.put("FileName", strFileNameGot);
			BlobInfo blobInfo = new BlobInfoTO(strFileNameGot, fileProperties);
			blobs[0] = blobInfo;

			// The 128 KiB buffer (131072 bytes) is reused for each read, so a 300 KiB file goes up
			// in three writes: 128, 128 and 44 KiB.
			byte[] data = new byte[128 * 1024];
			int offset = 0;
			int length;
			// read() returns -1 at end of stream. The length > -1 guard keeps that value out of
			// writeBlobData, and the loop condition then stops the upload.
			do
			{
				length = inputStreamcontentGot.read(data);
				if (length > -1)
				{
					// writeBlobData returns the updated BlobInfo, and later calls must use that
					// returned value rather than the original TO. Only the first length bytes of
					// the buffer are sent, because a read may fill it partly, for example 5000 of
					// 131072 bytes.
					blobs[0] = documentEditingDelegate.writeBlobData(blobs[0], data, 0, length);

					// offset counts the bytes uploaded so far; it is not passed to the server.
					offset += length;
				}
			}
			while (length > 0);

			// The blob has to be finalized after its last data write and before it is attached to
			// the document with addBlobContent.
			documentEditingDelegate.finalizeBlob(blobs[0]);
			
			// eigentlich sind die blobs eines doks bei mehreren doks
			// nötig für z.b. eine HTML Seite mit diversen gifs oder illustrationen
			for (int i = 0; i < blobs.length; i++)
			{
				// The BlobInfo array holds exactly one entry, so this attaches a single blob named
				// "Attachment0", and the returned BlobInfo replaces the entry.
				blobs[i] = documentEditingDelegate.addBlobContent(blobs[i].getId(), "Attachment" + i, null, null);
			}

			//necessary wrapping of the DocumentID to relate a doc for retrieval
			documentEditingDelegate.addAttribute(new AttributeTO("EXTERNAL_KEY", AttributeType.TEXT, documentEditingDelegate.getId()),new HashMap());
			
			
			// propertiesGot may be null, in which case only EXTERNAL_KEY is set. Every property is
			// stored as a TEXT attribute under its own key.
			if (propertiesGot != null)
			{
				for (Object strPropertyName : propertiesGot.keySet())
				{
					String strValue=propertiesGot.getProperty((String)strPropertyName);
					documentEditingDelegate.addAttribute(new AttributeTO((String)strPropertyName, AttributeType.TEXT, strValue),new HashMap());
				}
			}

			//finalize doc
			documentEditingDelegate.finalizeDocument(new HashMap());
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}
		return documentEditingDelegate;
	}

	/**
	 * register a doc on the eexsrv.
	 * @param contentGot content of the doc
	 * @param strFileNameGot being used as BlobId
	 * @param poolReferenceGot must be a valid pool, get them with p{EEXHelper.getPools}
	 * @param schemaReferenceGot must be a valid schema, get them with p{EEXHelper.getSchemata}
	 * @return DocumentEditingDelegate
	 */
	public static final DocumentEditingDelegate createDocumentOLD(SecurityContextVO securityContext, byte[] contentGot
																				 , String strFileNameGot, String poolReferenceGot
																				 , String schemaReferenceGot)
	{
		DocumentEditingDelegate documentEditingDelegate = null;
		Map options = new HashMap();
		Map fileProperties = new HashMap();
		fileProperties.put("FileName", strFileNameGot);
		BlobInfo blobInfo = new BlobInfoTO(strFileNameGot, fileProperties);
		Document dataSource = null;
		try
		{
			documentEditingDelegate = getDocumentsProcessingDelegate().createDocument(securityContext, dataSource, poolReferenceGot
																				, schemaReferenceGot, options);

			documentEditingDelegate.writeBlobData(blobInfo, contentGot);
			documentEditingDelegate.finalizeBlob(blobInfo);
			documentEditingDelegate.finalizeDocument(new HashMap());
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}
		return documentEditingDelegate;
	}

	/**
	 * returns the schemata available for a special pool.
	 * 
	 * @param securityContext
	 * @param strPoolsGot
	 * @return List with Strings
	 * @throws DMSException 
	 */
	public static final List<String> getSchemata(SecurityContextVO securityContext, String strPoolsGot) throws DMSException
	{
		List<String> resourcesList = new ArrayList<String>();
		
		try
		{
			ResourceNode nodes[];
			// Schemata are listed under "<instanceReference>/<pool>", while pools are listed under
			// the instance reference alone.
			nodes = getServiceProcessingDelegate().listResources(securityContext
					, securityContext.getInstanceReference()+"/"+strPoolsGot, ResourceType.DOCUMENTSCHEMA, null);
			int length = nodes.length;
			for (int i = 0; i < length; i++)
			{
				// Each node is cast to Resource; a node of another type would throw
				// ClassCastException.
				Resource resource = (Resource) nodes[i];
				resourcesList.add(resource.getName());
			}

		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}

		return resourcesList;
	}

	/**
	 * returns the details for a schema.
	 * 
	 * @param securityContext
	 * @param strDocumentSchemaNameGot
	 * @return List with AttributeDescriptions
	 * @throws DMSException 
	 */
	public static final List<AttributeDescription> getSchemaAttributes(SecurityContextVO securityContext, String strDocumentSchemaNameGot)
			throws DMSException
	{
		List<AttributeDescription> list = null;

		try
		{

			DocumentSchema schema = getDocumentsProcessingDelegate().getDocumentSchema(securityContext
					, strDocumentSchemaNameGot, new HashMap());
			// Arrays.asList returns a fixed-size list backed by the schema's array, so callers
			// cannot add or remove elements.
			list = Arrays.asList(schema.getAttributeDescriptions());
		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}

		return list;
	
	}

	/**
	 * returns the available pools for this user.
	 * 
	 * @param securityContext
	 * @return
	 * @throws DMSException 
	 */
	public static final String[] getPools(SecurityContextVO securityContext) throws DMSException
	{
		List<String> resourcesList = new ArrayList<String>();
		try
		{
			ResourceNode nodes[];
			nodes = getServiceProcessingDelegate().listResources(securityContext, securityContext.getInstanceReference()
					, ResourceType.POOL, null);
			int length = nodes.length;
			for (int i = 0; i < length; i++)
			{
				Resource resource = (Resource) nodes[i];
				resourcesList.add(resource.getName());
			}

		}
		catch (SystemException e)
		{
			throw new DMSException(e);
		}
		catch (BusinessComponentsException e)
		{
			throw new DMSException(e);
		}
		// This returns an empty array, never null, when the user has no pools.
		return resourcesList.toArray(new String[resourcesList.size()]);
	}


	/**
	 * private Method for retrieval of a documentdelegate to be able to retrieve
	 * imformations about the doc and the content
	 * 
	 * @param securityContext the securityContext used to create that doc
	 * @param strDocumentIdGot the previously created documentid for doc retrieval
	 * @return {@link DocumentDelegate}
	 * @throws SystemException
	 * @throws BusinessComponentsException
	 */
	private static final DocumentDelegate getDocumentDelegate(SecurityContextVO securityContext, String strDocumentIdGot)
			throws SystemException, BusinessComponentsException
	{
		DocumentDelegate documentDelegate = null;
		Map options = new HashMap();
		documentDelegate = getDocumentsProcessingDelegate().getDocument(securityContext, strDocumentIdGot, options);
		return documentDelegate;
	}

	private static final DocumentEditingDelegate getDocumentEditingDelegate(SecurityContextVO securityContext
			, String strDocumentIdGot) throws SystemException, BusinessComponentsException
	{
		Map<String,String> options=new HashMap<String, String>();
		return getDocumentsProcessingDelegate().getModifiableDocument(securityContext, strDocumentIdGot, options);
	}



	/**
	 * returns the DocumentsProcessingDelegate with lazy instanciation.
	 */
	private static final DocumentsProcessingDelegate getDocumentsProcessingDelegate() throws DMSException
	{
		// The delegate is created once on first use and then shared by all callers and security
		// contexts. If creation fails, the field stays null and the next call tries again.
		if (documentsProcessingDelegate == null)
		{
			try
			{
				documentsProcessingDelegate = new DocumentsProcessingDelegate(getEEXJNDIProperties());
			}
			catch (SystemException e)
			{
				throw new DMSException(e);
			}
		}
		return documentsProcessingDelegate;
	}

	/**
	 * private Method for getting a DocumentDelegate for retrieval of a list of DocumentIds.
	 * 
	 * @param securityContext the user specific SecurityContext
	 * @param strQueryGot The eex query is specified in the query language ECQL. Please refer to ECQL
	 * @return {@link DocumentsRetrievalDelegate}
	 * @throws SystemException
	 * @throws BusinessComponentsException
	 */
	private static final DocumentsRetrievalDelegate getDocumentsRetrievalDelegate(SecurityContextVO securityContext
			, String strQueryGot) throws SystemException, BusinessComponentsException
	{
		Map options = new HashMap();
		DocumentsRetrievalDelegate documentsRetrievalDelegate = getDocumentsProcessingDelegate().searchDocuments(securityContext
				, strQueryGot, options);
		return documentsRetrievalDelegate;
	}

	/**
	 * returns the ServiceProcessingDelegate with lazy instanciation.
	 */
	private static final ServiceProcessingDelegate getServiceProcessingDelegate() throws DMSException
	{
		// This follows the same lazy, shared creation as the documents delegate; a failed creation
		// is retried on the next call.
		if (serviceProcessingDelegate == null)
		{
			try
			{
				serviceProcessingDelegate = new ServiceProcessingDelegate(getEEXJNDIProperties());
			}
			catch (SystemException e)
			{
				throw new DMSException(e);
			}
		}
		return serviceProcessingDelegate;
	}

	/**
	 * These are the JNDI settings shared by both delegates, so the configuration is read again
	 * each time a delegate is created.
	 */
	private static final Hashtable getEEXJNDIProperties()
	{
		Hashtable<String,String> map=new Hashtable<String,String>();
		String strJNDI_HOST=DefaultConfiguration.getPropertyValue("eex-jndi-url");
		
		map.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		map.put("java.naming.factory.url", "org.jboss.naming:org.jnp.interfaces");
      // The provider URL is set only when "eex-jndi-url" is configured and non-empty; otherwise
      // the naming factory falls back to its own default lookup.
      if (strJNDI_HOST != null && !"".equalsIgnoreCase(strJNDI_HOST)) {
         map.put(Context.PROVIDER_URL, strJNDI_HOST);
      }
		return map;
	}

}
