package com.sydador.constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Contains keys and some default values<br>
 * Also Contains enums for filetypes and other
 */
public final class SaConstants {

	/**
	 * Holds only constants, enums and static collections; the private constructor keeps the class
	 * from being instantiated.
	 */
	private SaConstants() {
	}

	public static final String SYSPAGES = "SysPages";
	public static final String FIELD_HDOC = "$HDOC";
	public static final String FIELD_MV_HDOC = "HDOC";

	//enum for the direction of logging
	public static enum LOG_DIRECTION{
		/**
		 * The order of these values matches the int constants LOGDIRECTION_NONE 0,
		 * LOGDIRECTION_BACKEND 1 and LOGDIRECTION_JAVA 2 below, so ordinal() gives the same
		 * number.
		 */
		LOGDIRECTION_NONE,
		LOGDIRECTION_BACKEND,
		LOGDIRECTION_JAVA
	}
	
	/**
	 * all the filetypes
	 */
	public enum SaFieldType {
	    
	    /**
	     * Each constant's number equals its ordinal and the matching int constant FT_* further
	     * down; inserting or reordering entries breaks that match with getFromInt, toString and
	     * the int constants.
	     */
	    FT_TEXT_RETR(0), FT_INTEGER(1), FT_DOUBLE(2),
	    FT_STRING(3),FT_DATE(4),  FT_TIME(5), FT_BOOLEAN(6), FT_COUNTER(7),
	    FT_THUMBNAIL(8),FT_KEY(9), FT_DATETIME(10), FT_BINARY(11), FT_CURRENCY(12),
	    FT_HIJRIDATE(13), FT_DOCREPR(14), FT_UNI_TEXT(15),FT_UNI_RET(16), FT_JCR_NAME(17),
	    FT_JCR_PATH(18),FT_JCR_REF(19), FT_JCR_URI(20), FT_JCR_WEAK_REF(21), FT_JCR_BACK_LINK(22),
	    /**
	     * FT_WRONG_TYPE (24) is a marker; getFromInt never returns it, because 24 falls to the
	     * exception branch.
	     */
	    FT_JCR_XML_RETR(23), FT_WRONG_TYPE(24);
	    
	    
    
	    //the type-int 
		private final int type;
	    
	    SaFieldType(int type) {
	    	this.type=type;
	    }
	    
	    
	    /**
	     * get the int-repesentation of the enum
	     * @return the int
	     */
	    public int getType(){
	    	// Same number as the matching int constant, for example FT_DATE gives 4, equal to
	    	// SaConstants.FT_DATE.
	    	return this.type;
	    }
	    
	    
	    /**
	     * should get the right enum according to the int
	     * @param type the int
	     * @return the enum
	     * @throws NumberFormatException if the number does not represent a field-type
	     */
	    public static SaFieldType getFromInt(int type) throws NumberFormatException{
	    	// Every value outside 0 to 23, including negatives and 24, throws
	    	// NumberFormatException rather than returning null.
	    	switch (type){
			    case(0): return FT_TEXT_RETR;
			    case(1): return FT_INTEGER;
			    case(2):return FT_DOUBLE;
			    case(3):return FT_STRING;
			    case(4):return FT_DATE;
			    case(5):return FT_TIME;
			    case(6):return FT_BOOLEAN;
			    case(7):return FT_COUNTER;
			    case(8):return FT_THUMBNAIL;
			    case(9):return FT_KEY;
			    case(10):return FT_DATETIME;
			    case(11):return FT_BINARY;
			    case(12):return FT_CURRENCY;
			    case(13):return FT_HIJRIDATE;
			    case(14):return FT_DOCREPR;
			    case(15):return FT_UNI_TEXT;
			    case(16):return FT_UNI_RET;
			    case(17):return FT_JCR_NAME;
			    case(18):return FT_JCR_PATH;
			    case(19):return FT_JCR_REF;
			    case(20):return FT_JCR_URI;
			    case(21):return FT_JCR_WEAK_REF;
			    case(22):return FT_JCR_BACK_LINK;
			    case(23):return FT_JCR_XML_RETR;
			    default: throw new NumberFormatException("Type "+type+" not supported.");
	    	}    	
	    }
	    
	    @Override
	    public String toString(){
		    // Switches on the stored number, not the constant; FT_WRONG_TYPE is the only one that
		    // reaches the default text.
		    switch (this.type){
		    case(0): return "Text-Retrieval fields";
		    case(1): return "integer fields";
		    case(2): return "double fields";
		    case(3): return "string fields";
		    case(4): return "date fields";
		    case(5): return "time fields";
		    case(6):return "boolean fields";
		    case(7):return "counter fields";
		    case(8):return "thumbnail fields";
		    case(9): return "key fields";
		    case(10): return "datetime fields";
		    case(11): return "binary fields";
		    case(12): return "currency fields";
		    case(13): return "hijri date fields";
		    case(14): return "document representation fields";
		    case(15): return "unicode text";
		    case(16): return "unicode retrieval";
		    case(17): return "JCR name";
		    case(18): return "JCR path";
		    case(19): return "JCR reference";
		    case(20): return "JCR URI";
		    case(21): return "JCR weak reference";
		    case(22): return "node's back links";
		    case(23): return "XML retrieval";
		    default: return "wrong fields";
		    }
	    }
	}
	
	/**
	 * System-Fields in the database
	 */
	public static final Vector<String> SYSFIELDS = new Vector<String>();
	
	/**
	 * contains a mapping of the correct names in IXR-result ins db (lowercase)<br>
	 * to some special names in Jackrabbit
	 */
	public static final Map<String,String> UPPERVSLOWER = new HashMap<String,String>();

	static {
		//Systemfields
	 	SYSFIELDS.add("SYSROWID".toLowerCase());
	 	// Every entry is lowercased, so any lookup in SYSFIELDS must lowercase the candidate name
	 	// first or it will never match.
	 	SYSFIELDS.add("SysTimeStamp".toLowerCase());
	 	SYSFIELDS.add("SysDocTypes".toLowerCase());
	 	// FIELD_LINKID and FIELD_SYSINDEXSTATE are declared further down, but as compile-time
	 	// constant strings they are inlined, so the static block never sees null here.
	 	SYSFIELDS.add(SaConstants.FIELD_LINKID.toLowerCase());
	 	SYSFIELDS.add(FIELD_HDOC.toLowerCase());
	 	SYSFIELDS.add("SysAclList".toLowerCase());
	 	SYSFIELDS.add("SysAclUserList".toLowerCase());
	 	SYSFIELDS.add("SysDocflowData".toLowerCase());
	 	SYSFIELDS.add(SaConstants.FIELD_SYSINDEXSTATE.toLowerCase());
	 	SYSFIELDS.add("SysLoadImageFiles".toLowerCase());
	 	SYSFIELDS.add("SysLoadAppFiles".toLowerCase());
	 	SYSFIELDS.add("SysOutlinerData".toLowerCase());
	 	SYSFIELDS.add("SysModifyUser".toLowerCase());
	 	SYSFIELDS.add("SysDocState".toLowerCase());
	 	SYSFIELDS.add("SysQAStatus".toLowerCase());
	 	// FIELD_BACKLINK and SYSPAGES are also compile-time constants, so the order of declaration
	 	// in the class does not matter for this block.
	 	SYSFIELDS.add(SaConstants.FIELD_BACKLINK.toLowerCase());
	 	SYSFIELDS.add(SYSPAGES.toLowerCase());
	 	SYSFIELDS.add("SYSSUBDOCUMENTID".toLowerCase());
	 	
	 	//correct names in Jackrabbit
	 	UPPERVSLOWER.put(SaConstants.NODE_FIELD_NAME,SaConstants.NODE_FIELD_NAME.toLowerCase());
	 	UPPERVSLOWER.put(SaConstants.NODE_FIELD_PTYPE,SaConstants.NODE_FIELD_PTYPE.toLowerCase());
	 	// FIELD_HDOC is "$HDOC", so its value here is "$hdoc" with the dollar sign kept.
	 	UPPERVSLOWER.put(FIELD_HDOC,FIELD_HDOC.toLowerCase());
	 	UPPERVSLOWER.put(SaConstants.NODE_FIELD_MIXTYPES, SaConstants.NODE_FIELD_MIXTYPES.toLowerCase());
	 	// NODE_FIELD_SYSPAGES is "SYSPAGES", unlike SYSPAGES "SysPages" used above, but both
	 	// lowercase to the same "syspages".
	 	UPPERVSLOWER.put(SaConstants.NODE_FIELD_SYSPAGES,SaConstants.NODE_FIELD_SYSPAGES.toLowerCase());
	 	// DYN_XML is "SYSDOCPROPERTIES", so it maps to "sysdocproperties".
	 	UPPERVSLOWER.put(SaConstants.DYN_XML,SaConstants.DYN_XML.toLowerCase());
	 	UPPERVSLOWER.put(SaConstants.NODE_FIELD_PARENT, SaConstants.NODE_FIELD_PARENT.toLowerCase());

	 }//end static


	// properties
	public static final String PROP_BROKERHOST = "brokerhost";
	/**
	 * Property key names; the keys are lowercase, so the config files must use these exact
	 * spellings.
	 */
	public static final String PROP_BROKERPORT = "port";
	public static final String PROP_REPLYPORT = "replyport";
	public static final String PROP_SERVER_DLL = "serverdll";
	public static final String PROP_SERVER_TO = "starttimeout";
	public static final String PROP_MANDANT = "mandant";
	public static final String PROP_ADMIN = "admin";
	public static final String PROP_CONFIG_FILE = "sydador.properties";
	public static final String PROP_CONFIG_FILE_CLASSIC = "classicconnector.properties";
	public static final String DEFAULT_WS_NAME = "default";
	
	
	//the names of the RMI client-applications
	public static final String RMI_SERVER_APPLICATION_NAME = "SaRMIServer";
	/**
	 * Application names paired with the binding names below.
	 */
	public static final String RMI_SYSTEM_APPLICATION_NAME = "SaRMISystem";
	public static final String RMI_REPLY_APPLICATION_NAME = "SaRMIReply";	
	
	//the names for the RMI-binding
	public static final String RMI_CONNECTOR_SERVER_NAME ="StdConnectorServer";
	public static final String RMI_SYSCONNECTOR_NAME = "StdSysConnector";
	public static final String RMI_STD_REPLY = "StdConnectorReply";
	
	//the sleepingtime after which a _reply is returned
	public static final int RMI_TIMEOUT = 200;
	//the sleepingtime of the scheduler thread, which truncates the "reply-Objects"
	public static final long RMI_SCHEDULER_TIME = 100000;
	//the time after which the application shuts down if nothing runs anymore
	public static final int RMI_STOP_TIME = 2000;
	//the length of the buffer for the reply-thread
	public static final int BUFFER_LEN = 200;
	
	// the names of the properties for the rmi-host
	public static final String PROP_STD_CONNECTOR_RMI_HOST = "stdconnectorrmihost";
	// the names of the properties for the rmi-port
	public static final String PROP_STD_CONNECTOR_RMI_PORT = "stdconnectorrmiport";
	
	//======= SA Obj stuff =================================	
	
	/** Field Text retrieval type for search criteria.<br>
	 */
	public static final int FT_TEXT_RETR = 0;
	/**   Field type integer, for search criteria.<br>
	 */
	public static final int FT_INTEGER = 1;
	/**   Field ype double, for search criteria.<br>
	  */
	public static final int FT_DOUBLE = 2;
	/**   Field type string, for search criteria.<br>
	 */
	public static final int FT_STRING = 3;
	/**   Field type date, for search criteria.<br>
	 */
	public static final int FT_DATE = 4;
	/**   Field type time, for search criteria.<br>
	 */
	public static final int FT_TIME = 5;
	/**  Field type boolean, for search criteria.<br>
	 */
	public static final int FT_BOOLEAN = 6;
	/**   Field type counter, for search criteria.<br>
	*/
	public static final int FT_COUNTER = 7;
	/**   Field type thumbnail, for search criteria.<br>
	 */	
	public static final int FT_THUMBNAIL = 8;
	/**   Field type key, for search criteria.<br>
	*/		
	public static final int FT_KEY = 9;
	/**   Field type datetime, for search criteria.<br>
	 */
	public static final int FT_DATETIME = 10;
	/**  Field type binary, for search criteria.<br>
	 */
	public static final int FT_BINARY = 11;
	/**  Field type currency, for search criteria.<br>
	 */
	public static final int FT_CURRENCY = 12;
	/**   Field type hijridate, for search criteria.<br>
	 */
	public static final int FT_HIJRIDATE = 13;
	/**   Field type document representation, for search criteria.<br>
	 */
	public static final int FT_DOCREPR = 14;
	/**   Field type unicode text, for search criteria.<br>
	 */
	public static final int FT_UNI_TEXT = 15;
	/**   Field type unicode retrieval, for search criteria.<br>
	 */
	public static final int FT_UNI_RET = 16;
	/**  Field type JCR name, for search criteria.<br>
	 */
	public static final int FT_JCR_NAME = 17;
	/**  Field type JCR path, for search criteria.<br>
	 */
	public static final int FT_JCR_PATH = 18;
	/**   Field type JCR reference, for search criteria.<br>
	 */
	public static final int FT_JCR_REF = 19;
	/**   Field type JCR URI, for search criteria.<br>
	 */
	public static final int FT_JCR_URI = 20;
	/**   Field type JCR weak reference, for search criteria.<br>
	 */
	public static final int FT_JCR_WEAK_REF = 21;
	/**   Field type JCR back links, for search criteria.<br>
	 */
	public static final int FT_JCR_BACK_LINK = 22;
	/**   Field type JCR XML Retrieval, for search criteria.<br>
	 */
	public static final int FT_JCR_XML_RETR = 23;
	/**   Field type error, for search criteria.<br>
	 */
	public static final int FT_WRONG_TYPE = 24;
	
	/**
	 * the fieldtypes, where no database fields are written
	 */
	public static final Integer[] FT_NO_DB_FIELDS = {
		Integer.valueOf(FT_BINARY),//character largeobject, no sql type
		Integer.valueOf(FT_DOCREPR), //VARCHAR(18), no sql type
		Integer.valueOf(FT_JCR_XML_RETR), //binary, no sql type
		Integer.valueOf(FT_KEY), //string-type, but jcr:uuid is always saved manually in node_table
		Integer.valueOf(FT_TEXT_RETR), //string-type, but jcr:data is always saved manually in content table
		Integer.valueOf(FT_UNI_RET)};

	
	//======= SA ACL stuff =================================
	/** Access is allowed to read documents.<br>
	 */
	public static final int ACC_READ = 1;
	/** Access is allowed to write documents.<br>
	 */
	public static final int ACC_WRITE = 2;
	/** Access is allowed to delete documents.<br>
	 */
	public static final int ACC_DELETE = 4;
	/** Access is allowed to set ACL of documents.<br>
	 */
	public static final int ACC_PERMISSIONS = 8;
	/** The documents belonging to this acl are searchable.<br>
	 */
	public static final int ACC_VISIBLE = 16;
	/** Access is allowed to make annotations to documents.<br>
	 */
	public static final int ACC_ANNOTATE = 32;
	/** Access is allowed to (re)index documents.<br>
	 */
	public static final int ACC_INDEX = 64;
	/** Access is allowed to extend document types of documents.<br>
	 */
	public static final int ACC_EXPANDINDEX = 128; 
	/** Access is allowed to modify contents and elements/structure of documents.<br>
	 */
	public static final int ACC_MODIFYDOC = 256; 
	/** Access is allowed to highlight documents with black marker.<br>
	 */
	public static final int ACC_BLACKMARKER = 512; 
	/** Access is allowed to store black marker annotations of documents.<br>
	 */
	public static final int ACC_SAVEBLACKMARKERS = 1024;
	/**   Wrong ACL constant<br>
	 */
	public static final int ACC_WRONG_TYPE = 2048;
	
	/**
	 * search in all mandants (for sysadmin)
	 */
	public static final int ANY_MANDANT = 268435456;

	
	//======= SA database kands =================================
	/** Microsoft SQL Server
	 */
	public final static String MSSQL = "mssql";
	/** Oracle
	 */
	public final static String ORACLE = "oracle";
	/**
	 * IBM DB2
	 */
	public final static String DB2 = "db2";
	/**
	 * MySQL
	 */
	public final static String MYSQL = "mysql";
	
	//======= SA database stuff =================================
	/**
	 * time between two reaps of the ConnectionPool
	 */
	public static final int DB_CP_REAPER_TIME = 300;

	/**
	 * Property keys for the database connection; DB_TYPE values are compared against MSSQL,
	 * ORACLE, DB2 or MYSQL.
	 */
	public static final String DB_DRIVER="dbdriver";
	public static final String DB_TYPE="dbtype";

	public static final String DB_POOL_USER ="dbpooluser";
	public static final String DB_POOL_PASS ="dbpoolpass";
	public static final String DB_SCHEMA ="schema";

	public static final String DB_POOL_URL ="dbpoolurl"; 
	public static final String DB_POOL_SIZE ="dbpoolsize";
	public static final String DB_POOL_TIMEOUT ="dbpooltimeout";
	public static final String DB_EVENT_TABLE ="xevents";
	public static final String DB_EVENT_FIELD ="xevent";

	//properties for JCR-events
	//based on javax.jcr.observation.Event !!
	/**
	 * fired when node or property is created<br>
	 * corresponds to javax.jcr.observation.Event.NODE_ADDED and javax.jcr.observation.Event.PROPERTY_ADDED<br>
	 */
	public static final int EVENT_TYPE_CREATE = 3;
	/**
	 * fired when node or property is changed<br>
	 * corresponds to javax.jcr.observation.Event.NODE_CHANGED and javax.jcr.observation.Event.PROPERTY_CHANGED<br>
	 */
	public static final int EVENT_TYPE_UPDATE = 4;
	/**
	 * fired when node or property is deleted<br>
	 * corresponds to javax.jcr.observation.Event.NODE_REMOVED and javax.jcr.observation.Event.PROPERTY_REMOVED<br>
	 */
	public static final int EVENT_TYPE_DELETE = 5;
	/**
	 * used if the save() and unlock()-methods of JCRSession are called<br>
	 * fired for a listener which have the parameter noLocal to true
	 */
	public static final int EVENT_CALLBACK_TRANSACTION_FINISHED=0;
	/**
	 * fired if the user's properties of this session have changed (due to login or logout)<br>
	 * used with javax.jcr.Credentials.setAttribute(String, Object)
	 */
	public static final int EVENT_CALLBACK_PROPERTIES_CHANGED=1;

	/**
	 * the section in the configuration-file, where
	 * all is configured
	 */	
	public static final String SECTION_LARIX = "ApplicationServer";
	
	/**
	 * name of the multivalue-field
	 */
	public static final String FIELD_MV = "MULTIVAL";
	
	/**
	 * the field where multivalue-references from referenced documents are saved
	 */
	public static final String FIELD_BACKLINK = "SysBackRef";

	/** OBSOLATE (compatibility-field): has to be looked up already <br>
	 * name of the Field, where para is saved<br>
	 */
	public static final String FIELD_LINKID = "LinkId";
		
	/**
	 * Also used in the static block above, lowercased into SYSFIELDS.
	 */
	public static final String FIELD_SYSINDEXSTATE = "SysIndexState";
	
	/**
	 * name of the workspace-table in the database
	 */
	public static final String DB_WS_TABLE = "workspacetable";
	
	/**
	 * name of the ws-field name
	 */
	public static final String WS_FIELD_NAME = "Name";
	
	/**
	 * name of the ws-field rootid
	 */
	public static final String WS_FIELD_ROOT = "RootId";
	
	/**
	 * name of the node-table in the database
	 */
	public static final String DB_NODE_TABLE = "nodetable";
	
	/**
	 * name of the jackrabbit-root-node
	 */
	public static final String JCR_ROOTNAME = "jcr:root";
	
	/**
	 * name of the field in the RDBMS where UUID is saved
	 * and on which objects can be referenced
	 */
	public static final String NODE_FIELD_UUID="jcr:uuid";
	
	/**
	 * name of the field in the RDBMS where Jackrabbit saves the parent-uuid
	 */
	public static final String NODE_FIELD_PARENT = "ParentId";
	
	/**
	 * name of the column in the RDBMS where the parentid is saved
	 */
	public static final String DB_FIELD_PARENTID = "PARENTID";
	
	/**
	 * name of the Field in the database, where the nodename is saved
	 */
	public static final String DB_FIELD_JCRXNAME = "JCRXNAME";
	
	/**
	 * name of the Jackrabbit-Field, where the nodename is returned
	 */
	public static final String NODE_FIELD_NAME = "jcr:name";
	
	/**
	 * name of the field where the primary node-type is saved<br>
	 * is always set
	 */
	public static final String NODE_FIELD_PTYPE = "jcr:primaryType";
	
	/**
	 * name of the field where the mixin types are saved<br>
	 * over this fieldname the mixin types can be set by Jackrabbit<br>
	 * multivalue
	 */
	public static final String NODE_FIELD_MIXTYPES = "jcr:mixinTypes";
	
	/**
	 * name of the field in the database, where the symbolic rowids
	 * of the nodes are saved
	 */
	public static final String NODE_FIELD_SYSROW = "SYSROWID";
	
	/**
	 * name of the Pages-Field
	 */
	public static final String NODE_FIELD_SYSPAGES = "SYSPAGES";
	
	/**
	 * field where user, who has access to the node, is saved
	 * (just in memory)
	 */
	public static final String NODE_FIELD_SYSACLUSERLIST = "SYSACLUSERLIST";
	
	/**
	 * prefix, indicating in the Jackrabbit-datastructure, that the
	 * item is a normal Sydador-Field
	 */
	public static final String SA_PREFIX="sa:";
	
	/**
	 * Name of the dynamic property field
	 */
	public static final String DYN_PROP="sa:properties";
	
	/**
	 * Name of the dynamic property type field
	 */
	public static final String DYN_TYPE="sa:types";

	/**
	 * name of the field, where the xml of the dynmicfields is serialized
	 */
	public static final String DYN_XML = "SYSDOCPROPERTIES";
	
	/**
	 * Name of the content field
	 */
	public static final String CONTENT_NAME = "data";
	
	/**
	 * Name of the content field in the Jackrabbit-representation 
	 */
	public static final String NODE_CONTENT_NAME = "jcr:data";
		

	//======= ALL CONFIG Constants =================================

	/**
	 * Whether multicontent is allowed or not<br>
	 * true or false are allowed
	 */ 
	public static final String CONFIG_CONTENTTYPE = "multicontent";
	
	/**
	 * timeout of a user, if not &lt 0, the user is seen as a superuser
	 * with no need for logging in, scheduler is not started in this case
	 */
	public static final String CONFIG_USER_TIMEOUT = "user_timeout";

	/**
	 * application uses LDAP login
	 */
	public static final String LDAP_ENABLED="ldap_enabled";
	/** LDAP Factory Class 
	 */
	public static final String LDAP_FACTORY_CLASS="ldap_factory";
	/** The LDAP Provider URL<br>
	*/
	public static final String LDAP_PROVIDER_URL="ldap_provider_url";
	/** The LDAP Domain 
	*/
	public static final String LDAP_DOMAIN="ldap_domain";
	/** The LDAP User Prefix<br>
	 * e.g. cn=users
	*/
	public static final String LDAP_USER_PREFIX="ldap_userpath";
	/** The LDAP Name Prefix<br>
	* e.g. sAMAccountName
	 */
	public static final String LDAP_NAME_PREFIX="ldap_nameprefix";

	/**
	 * Property keys for the guest login, not the credentials themselves.
	 */
	public static final String SA_GUEST_USER = "guestuser";
	public static final String SA_GUEST_PASS = "guestpass";
	public static final String SA_GUEST_MAND = "guestmand";

	//JCR stuff
	
	/**
	 * csindex
	 */
	public static final int SA_USER_INDEX = 1;
	/**
	 * user for querying with listener
	 */
	public static final int SA_USER_QUERY = 2;		

	/**
	 * administration and monitoring
	 */
	public static final int SA_USER_ADMIN = 3;
	
	
	//direct JNI stuff
	
	/** 
	 * deletion mode for Connection to delete only DBentry in database
	 */
	public static final int JNI_DELETECONTENT_MODE_DBSIMPLE = 0;

	/** 
	 * deletion mode for Connection to delete DBentry and properties in database
	 */ 
	public static final int JNI_DELETECONTENT_MODE_DBCOMPLETE = 1;
	
	/** 
	 * deletion mode for Connection to delete DBentry, properties and Page from database
	 */
	public static final int JNI_DELETECONTENT_MODE_PURGEDOCUMENT = 2;
	
	/**
	 * in the node-properties: deletion mode for the Connection
	 */
	public static final String DELETEMODE = "deletemode";
	
	/**
	 * default locking (JSR)
	 */
	public static final int LOCKING_LOCKTYPE_DEFAULT = 0;
	
	/**
	 * optimistic locking
	 */
	public static final int LOCKING_LOCKTYPE_JSRLOCK = 1; 
	
	/**
	 * checkout locking 
	 */	
	public static final int LOCKING_LOCKTYPE_JSRCHECKOUT = 2; 
	
	/**
	 * the Buffersize, which is used for the JNI-Buffers in Connection
	 */
	public static final int JNI_BUFFER_SIZE = 1048576;
	
	
	/**
	 * commit in private-memory, when flushing
	 */
	public static final int SAVENODE_COMMITMODE_MEMORY = 1;
	
	/**
	 * commit lowest "disk"level
	 */
	public static final int SAVENODE_COMMITMODE_DISK = 2;
	
	/**
	 * mediumlevel: commit, when writing through the OS
	 */
	public static final int SAVENODE_COMMITMODE_MEDIUM = 3;
	
	/**
	 * mediumlevel: verified
	 */
	public static final int SAVENODE_COMMITMODE_MEDIUMVERIFIED = 4;
	
	/**
	 * Property key whose value is one of the SAVENODE_COMMITMODE_* numbers 1 to 4.
	 */
	public static final String COMMITMODE = "commitmode";
	
	/**
	 * these characters are not allowed in Jackrabbit
	 */
	public static final String[] SPECIALCHARS = { "'","\"","\\"};
	
	/**
	 * the control-sequences, which should replace the special characters
	 */
	public static final String[] REPLACECHARS = { "''","\"","\\"};
	
	/**
	 * Location where the Sa-properties are located
	 */
	public static final String PROP_RESOURCE = "resources/repository.properties"; 
	
	/**
	 * name of Larix-configuration file
	 * this file hast to be located in a subfolder named "resources"
	 * any template will also be located there
	 */ 
	public static final String CONFIG_FILE = "resources/sydador_larix.xml";
	
	/**
	 * configuration states for hierarchical documents
	 */
	public static final int ASCENDS = 1;
	
	/**
	 * configuration states for hierarchical documents
	 */
	public static final int DESCENDS = 2;
	
	/**
	 * configuration states for hierarchical documents
	 */
	public static final int ASCENDSDESCENDS = 3;

	/**
	 * the extension for the xpath-query descends
	 */
	public static final String XPATH_DESC = "/xpathdescends";
	
	/**
	 * Extension for the xpath query ascends, the counterpart of XPATH_DESC.
	 */
	public static final String XPATH_ASC = "/xpathascends";
	
	/**
	  * in configuration: field in the system fields specifying and configured in scheme.xml, where the jcrpath is saved
	  */
	public static final String JCRPATH = "jcrpath";
	
	/**
	 * the configuration for the reference
	 */
	public static final String MIXREFEREN = "mixreferenceable";
	
	/**
	 * the configuration for locking
	 */
	public static final String MIX_LOCKABLE = "mixlockable";
	
	
	/**
	 * number of Foreground-endpoints
	 */
	public final static String NUMBER_FO = "NumberFO";
	
	/**
	 * the hosts of the FOs, which are specified in the section and are
	 * indexed
	 */
	public static final String FO_HOSTS = "Broker.Backup.";
	
	/**
	 * the property-entry of the main-host
	 */
	public static final String MAIN_HOST = "Broker";
	
	/**
	 * this is the Dateformat that is used by SAFactories and Jackrabbit
	 */
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Pattern letters follow java.text.SimpleDateFormat; "HH" in DATETIME_FORMAT and TIME_FORMAT
	 * is the 24-hour clock, so 13:05 and 01:05 format differently.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Two-digit day, month and year with no separators, for example 05 March 2031 as "050331".
	 */
	public static final String HIJRI_FORMAT = "ddMMyy";
	
	/**
	 * Uses "HH", the same 24-hour field as DATETIME_FORMAT.
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";

	
	/** special dateformat with milliseconds
	 */
	public static final String SPECIAL_DATEFORMAT = "yyyy-MM-dd HH:mm:ss.SSSS";
	
	/**
	 * name of the document containing revisions
	 */
	public static final String XREVISE = "XREVISE";
	
	/**
	 * name of the document containing events
	 */
	public static final String XEVENTS = "XEVENTS";
	
	/**
	 * name of the document containing workspaces
	 */
	public static final String WORKSPACES = "WORKSPACES";
	
	/**
	 * name of the document containing locks
	 */
	public static final String XLOCKS = "XLOCKS";
	
	//LOG Stuff
	/**
	 * Field where the log direction is saved
	 */
	public static final String LOGDIRECTION = "logdirection";
	
	/**
	 * Value for String-Config that no logging is used
	 */
	public static final String LOGDIRECTION_NONE_STR = "NONE";
	/**
	 * Value for no logging
	 */
	public static final int LOGDIRECTION_NONE = 0;
	
	/**
	 * Value for String-Config that only backend-logging is used
	 */
	public static final String LOGDIRECTION_BACKEND_STR = "BACKEND";
	/**
	 * Value for only backend-  logging
	 */
	public static final int LOGDIRECTION_BACKEND = 1;
	
	/**
	 * Value for String-Config that  java-logging is used
	 */
	public static final String LOGDIRECTION_JAVA_STR = "JAVA";
	/**
	 * Value for only java-logging
	 */
	public static final int LOGDIRECTION_JAVA = 2;
	
	/**
	 * Log levels rise in verbosity from 0 to 8; LOG_NONE 9 is the highest number.
	 */
	public static final int LOG_EMERGENCY = 0;
	public static final int LOG_ALERT = 1;
	public static final int LOG_CRITICAL = 2;
	public static final int LOG_ERROR = 3;
	public static final int LOG_WARNING = 4;
	public static final int LOG_NOTICE = 5;
	public static final int LOG_DIAG = 6;
	public static final int LOG_CALLTRACE = 7;
	public static final int LOG_TRACE = 8;
	public static final int LOG_NONE = 9;
	
	
	//hibbernate
	public static final String CONFIG_DIR = "sydador.config";
	/**
	 * name of the hibernate-configuration file
	 */
	public static final String HIBERNATE_CONFIG = "hibernate.cfg.xml";
	/**
	 * Resource names for hibernate mapping files found next to HIBERNATE_CONFIG.
	 */
	public static final String HIBERNATE_TEMPLATE = "Template.hbm.xml";
	public static final String HIBERNATE_SQL = "HibernateSQL.hbm.xml";
	public static final String HIBERNATE_DTD = "hibernate-mapping-3.0.dtd";	
	/**
	 * Placeholder text in a template, replaced by the entity name.
	 */
	public static final String ENTITY_NAME = "$type$";
	
	/**
	 * File names of SQL function templates per database type.
	 */
	public static final String MSSQL_TEMPLATE_SPLIT_LIST="MSSQL_FuntionTemplateSplitList.sql";
	public static final String MSSQL_TEMPLATE_GETPATH=	"MSSQL_FuntionTemplateGetpath.sql";
	public static final String ORACLE_TEMPLATE_GETPATH="ORACLE_FuntionTemplateGetpath.sql";
	
	/**
	 * Limit used for the user count.
	 */
	public static final int USER_COUNT = 1000;
	
	/**
	 * used for 2 Connectors and a path in different databases.
	 */
	public static final String TEMPLATE_CREATEVIEW_JCRPATH=	"_CreateViewJcrPathTemplate.sql";
	
	/**
	 * number of events that are kept in memory
	 */
	public static final int EVENT_COUNT = 1000;
	
	// bit flags for the event filter
	public static final int EVENT_FILTER_FLAG_OR=1;
	/**
	 * Single-bit values that can be ORed together, for example OR plus NOCASE gives 9;
	 * EVENT_FILTER_FLAG_WRONG 16 is the first bit past the valid ones.
	 */
	public static final int EVENT_FILTER_FLAG_NOT=2;
	public static final int EVENT_FILTER_FLAG_TRIM=4;
	public static final int EVENT_FILTER_FLAG_NOCASE=8;
	public static final int EVENT_FILTER_FLAG_WRONG=16;
	
}
