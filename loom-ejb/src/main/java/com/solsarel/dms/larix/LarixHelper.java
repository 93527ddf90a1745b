/*
 * Static helpers around a Sydador SaClassicConnector that keep a small connector pool, log on and
 * off, and move documents and schema data in and out of the repository. A caller first calls
 * logon, which takes a connector from the pool and authenticates it. It then passes that connector
 * to the document, version, search and schema methods, and finally calls logoff, as main does in
 * its finally block. The pool is two static lists, ready and used, guarded by the LarixHelper
 * class monitor. Every operation method turns the connector's checked Sa exceptions into a
 * DMSException, so callers deal with a single exception type.
 */
package com.solsarel.dms.larix;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.DMSException;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.sydador.connector.SaClassicConnector;
import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaDBException;
import com.sydador.exception.SaDDCException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.rmi.SaContentStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LarixHelper {

	/**
	 * Filled once during class initialization from DefaultConfiguration; nothing in this class
	 * reads them.
	 */
	public final static String	strDEFAULT_LARIX_USER	= DefaultConfiguration.getPropertyValue( "larix-user" );
	public final static String	strDEFAULT_LARIX_PW		= DefaultConfiguration.getPropertyValue( "larix-pw" );
	public final static String	strDEFAULT_LARIX_CLIENT	= DefaultConfiguration.getPropertyValue( "larix-client" );

	/**
	 * Takes a connector from the pool and logs it on with the given arguments passed through
	 * unchanged. DMSException must be unchecked, because it is thrown here without a throws
	 * clause. If logon fails, the connector is not handed back and stays in the used list.
	 */
	public final static SaClassicConnector logon(
			final String strUserNameGot,
			final String strPasswordGot,
			final int typeGot,
			final String strClientNameGot )
	{
		SaClassicConnector connectorResult = null;

		connectorResult = getLarixConnectorFromPool();

		try
		{
			connectorResult.logon( strUserNameGot, strPasswordGot, typeGot, strClientNameGot );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return connectorResult;
	}

	/**
	 * Both lists are changed only while holding the LarixHelper class monitor, either through the
	 * static synchronized pool method or the synchronized block in logoff.
	 */
	private static final List<SaClassicConnector>	larixConnectionsReady	= new ArrayList<SaClassicConnector>();
	private static final List<SaClassicConnector>	larixConnectionsUsed	= new ArrayList<SaClassicConnector>();

	/**
	 * Works as a stack: the ready list's last element is moved to the used list. Example: ready
	 * [A, B] gives B, leaving ready [A] and adding B to used. If ready is empty, a new connector
	 * is created first, so the pool grows on demand without a limit.
	 */
	public static final synchronized SaClassicConnector getLarixConnectorFromPool()
	{
		SaClassicConnector connectorResult = null;
		SaClassicConnector connectorTemp = null;
		if( larixConnectionsReady.size() == 0 )
		{
			connectorTemp = new LoomLarixConnector();
			larixConnectionsReady.add( connectorTemp );
		}

		/*
		 * take the last connection from the ready list
		 */
		connectorResult = larixConnectionsReady.get( larixConnectionsReady.size() - 1 );

		/*
		 * remove the connection from the ready list
		 */
		larixConnectionsReady.remove( larixConnectionsReady.size() - 1 );

		/*
		 * add the connection to the used list
		 */
		larixConnectionsUsed.add( connectorResult );

		return connectorResult;
	}

	/**
	 * Logoff from the larix instance
	 * 
	 * @param connectorGot
	 * @throws DMSException
	 */
	public final static void logoff( final SaClassicConnector connectorGot ) throws DMSException
	{
		/*
		 * do the logoff...
		 */
		if( connectorGot != null )
		{
			// A null connector is ignored, so logoff can sit in a finally block even when logon
			// never returned a connector.
			try
			{
				connectorGot.logoff();

				// The connector leaves the used list only after its logoff succeeded; if logoff
				// throws, it stays listed. List.remove matches with equals and does nothing if the
				// connector is absent.
				synchronized( LarixHelper.class )
				{
					larixConnectionsUsed.remove( connectorGot );
				}
			}
			catch( final SaAuthenticationException exceptionCatched )
			{
				throw new DMSException( exceptionCatched );
			}
			catch( final SaSystemException exceptionCatched )
			{
				throw new DMSException( exceptionCatched );
			}
		}
	}

	public final static SaSaveInfo createDocument(
			final SaClassicConnector connectorGot,
			final String ddcNameGot,
			final InputStream inputStreamGot,
			final String strFileNameGot,
			final Properties propertiesGot ) throws DMSException
	{
		SaSaveInfo saSaveInfo = null;
		// Wraps the raw stream together with the file name, and the connector receives it as a
		// one-element array.
		SaContentStream contentStream = new SaContentStream( inputStreamGot, strFileNameGot );

		try
		{
			saSaveInfo = connectorGot.createDocument( ddcNameGot, propertiesGot, new InputStream[] {
					contentStream
			}, "" );
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaDDCException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return saSaveInfo;
	}

	public static InputStream readDocument(
			final SaClassicConnector connectorGot,
			final String strXHdocGot,
			final int elementNumberGot ) throws DMSException
	{
		InputStream inputStream = null;

		try
		{
			// The true flag is always passed, and the element number is used as given; main reads
			// element 1 of a document it has just created.
			inputStream = connectorGot.readDocument( strXHdocGot, true, elementNumberGot );
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return inputStream;
	}

	public static SaSaveInfo updateDocument(
			final SaClassicConnector connectorGot,
			final String strXHdocGot,
			final String ddcNameGot,
			final InputStream inputStreamGot,
			final Properties propertiesGot ) throws DMSException
	{
		SaSaveInfo info = null;

		try
		{
			// The connector takes the DDC name before the document id, the reverse of this
			// method's parameters. Unlike createDocument, the stream is passed without an
			// SaContentStream wrapper, and a fixed comment text goes with every update.
			info = connectorGot.updateDocument( ddcNameGot, strXHdocGot, propertiesGot, new InputStream[] {
					inputStreamGot
			}, "document updated by loom" );
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaDDCException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return info;
	}

	/**
	 * Get a list with all version ids of a doc
	 * 
	 * @param connectorGot
	 * @param ddcNameGot
	 * @param strXHdocGot
	 * 
	 * @return List<String>
	 */
	public final static List<String> getVersions(
			final SaClassicConnector connectorGot,
			final String ddcNameGot,
			final String strXHdocGot ) throws DMSException
	{
		List<String> list = null;

		try
		{
			// The list comes straight from the connector and is returned as is.
			list = connectorGot.getVersionIDs( ddcNameGot, strXHdocGot );
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return list;
	}

	/**
	 * Restore an older version of a document
	 * 
	 * @param connectorGot
	 * @param strXHdocGot
	 * 
	 * @return SaSaveInfo
	 * 
	 * @throws DMSException
	 */
	public SaSaveInfo restoreVersion(
			final SaClassicConnector connectorGot,
			final String strXHdocGot ) throws DMSException
	{
		SaSaveInfo saSaveInfo = null;

		try
		{
			// restoreVersion is an instance method, unlike the other helpers, so calling it needs
			// a LarixHelper object.
			saSaveInfo = connectorGot.restoreVersion( strXHdocGot );
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaDDCException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return saSaveInfo;
	}

	/* QUERY STRINGS ----------------------------------------------------- */
	public static final String HQL_FROM							= "from defaultexample";
	/**
	 * Sample query strings in the query language that search hands to the connector, all on the
	 * defaultexample definition.
	 */
	public static final String HQL_SELECT						= "select d from defaultexample d";
	public static final String HQL_SELECT_FIELD					= "select d.SDOCNAME from defaultexample d";
	public static final String HQL_SELECT_XHDOC					= "select d.SYSROWID from defaultexample d where d.SDOCNAME like '%test%'";
	public static final String HQL_CONTAINS						= "select d from defaultexample d where contains(content, ' fulltext ')";

	/**
	 * Search for sydador documents matching a search string
	 * 
	 * @param connectorGot
	 * @param strQueryHQLGot
	 * @throws DMSException
	 */
	public final static void search(
			final SaClassicConnector connectorGot,
			final String strQueryHQLGot ) throws DMSException
	{
		// Returns nothing; results are only logged, at warn level.
		final Log logger = LogFactory.getLog( LarixHelper.class );
		List<SaPropertyValue[]> documents = null;

		try
		{
			// Each result row is an array of property values, and each value is checked on its
			// own.
			documents = connectorGot.search( strQueryHQLGot );

			for( final SaPropertyValue[] document : documents )
			{
				for( final SaPropertyValue field : document )
				{
					/*
					 * this check should be done by the repository I think...
					 */
					if( !field.isEmpty() )
					{
						// Only the first value of a field is logged, even if the field holds
						// several.
						logger.warn( "Found field: " + field.getName() + " with value: " + field.getValues()[0].asString() );
					}
				}
			}
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaDBException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
	}

	/**
	 * Print DDC doc
	 * 
	 * @param connectorGot
	 * @param strDDCNameGot
	 * 
	 * @throws DMSException
	 */
	public final static void printDDC(
			final SaClassicConnector connectorGot,
			final String strDDCNameGot ) throws DMSException
	{
		final Log logger = LogFactory.getLog( LarixHelper.class );

		try
		{
			// Each field description is logged as a comma-separated line of database name, name
			// and field type.
			final SaFieldDescription[] definitions = connectorGot.getDBDefinition( strDDCNameGot );

			for( final SaFieldDescription fieldDescription : definitions )
			{
				logger.warn( fieldDescription.getDbName() + "," + fieldDescription.getName() + "," + fieldDescription.getFieldType() );
			}
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
	}

	public final static List<SaFieldDescription> getSchemaFieldDescriptions(
			final SaClassicConnector connectorGot,
			final String strDDCNameGot ) throws DMSException
	{
		List<SaFieldDescription> list = null;

		try
		{
			// Arrays.asList returns a fixed-size list backed by the returned array, so callers
			// cannot add or remove elements.
			list = Arrays.asList( connectorGot.getDBDefinition( strDDCNameGot ) );
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return list;
	}

	public final static String[] getSchemata( final SaClassicConnector connectorGot ) throws DMSException
	{
		String[] schemata = null;

		try
		{
			// Returns the names of the definitions known to the connector; main logs each of them.
			schemata = connectorGot.getDefinitions();
		}
		catch( final SaSystemException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}
		catch( final SaAuthenticationException exceptionCatched )
		{
			throw new DMSException( exceptionCatched );
		}

		return schemata;
	}

	/**
	 * TEST!
	 * 
	 * @param args
	 * @throws Exception
	 */
	public final static void main( final String[] args ) throws Exception
	{
		final Log logger = LogFactory.getLog( LarixHelper.class );
		SaClassicConnector connectorGot = null;

		try
		{
			// Logs on with type 3 and an empty client name, the same arguments every call to main
			// uses.
			connectorGot = logon( "loom", "PASSWORD_PLACEHOLDER", 3, "" );

			final String strDDCNameGot = "loom_personalakte";

			final String strFileName = "/tmp/text.txt";
			final File file = new File( strFileName );
			final Properties properties = new Properties();
			properties.setProperty( "email", "updated name" );
			// Lists all definitions before working with a specific one.
			for( final String strDefinition : connectorGot.getDefinitions() )
			{
				logger.warn( "Definition: " + strDefinition );
			}

			printDDC( connectorGot, strDDCNameGot );

			final String sstrSearchQuery = "select d from loom_personalakte d";

			// The search result is thrown away; the call only checks that the query runs.
			connectorGot.search( sstrSearchQuery );

			// The upload and read-back happen only if the local file exists; otherwise only a
			// warning is logged.
			if( file.exists() )
			{
				// The document is created from the file, then element 1 is read back by its hdoc
				// and each byte is logged as an int.
				SaSaveInfo info = createDocument( connectorGot, strDDCNameGot, new FileInputStream( file ), "text.txt", properties );

				final String strXHdocGot = info.getHdoc();
				InputStream in = readDocument( connectorGot, strXHdocGot, 1 );
				int i = 0;
				while( ( i = in.read() ) != -1 )
				{
					logger.warn( i );
				}
				logger.warn( "document uploaded: " + strXHdocGot );
			}
			else
			{
				logger.warn( "fild does not exist: " + strFileName );
			}
		}
		catch( final FileNotFoundException exceptionCatched )
		{
			// Both catch blocks log the same way; neither rethrows, so main ends normally after
			// logging.
			logger.error( ExceptionLogHelper.formatException( exceptionCatched ), exceptionCatched );
		}
		catch( final Exception exceptionCatched )
		{
			logger.error( ExceptionLogHelper.formatException( exceptionCatched ), exceptionCatched );
		}
		finally
		{
			// Runs even when logon failed; connectorGot is then still null, and logoff ignores it.
			logoff( connectorGot );
		}
	}
}
