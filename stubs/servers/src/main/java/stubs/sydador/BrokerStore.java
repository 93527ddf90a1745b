package stubs.sydador;

import com.sydador.constants.SaConstants;
import com.sydador.event.SaEventImpl;
import com.sydador.intf.SaEvent;
import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaFilterValue;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaValue;
import com.sydador.jni.SaJNIFieldDescription;
import com.sydador.jni.SaJNIValue;
import com.sydador.rmi.SaPropertyValueImpl;
import com.sydador.rmi.SaRMIEventFilter;
import com.sydador.rmi.common.SaReplyApplication;
import com.sydador.rmi.serverexception.SaRMIAuthenticationException;
import com.sydador.rmi.serverexception.SaRMIDDCException;
import com.sydador.rmi.serverexception.SaRMIGetNodeException;
import com.sydador.rmi.serverexception.SaRMISQLException;

import java.io.ByteArrayOutputStream;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the data of the Sydador/Larix broker (an outside server): users, DDCs, documents with
 * their versions and content elements, locks, ACLs, event filters and events, in memory. The fields
 * of every document's current version are mirrored into an in-memory H2 database (one table per
 * DDC, one view per mandant), where the SQL the clients send runs.
 * <p>
 * Settings (see broker.properties): <code>clientkinds</code> (user types a logon may name),
 * <code>user.&lt;name&gt;=&lt;password&gt;;&lt;mandant&gt;[;readonly]</code>,
 * <code>ddc.&lt;name&gt;=&lt;field&gt;:&lt;type&gt;[:mandatory],...</code>,
 * <code>acl.&lt;name&gt;=&lt;user or *&gt;:&lt;ACC_* bits&gt;,...</code>,
 * <code>settings.&lt;section&gt;.&lt;key&gt;=...</code> (answers of loadSettings) and
 * <code>chunksize</code> (bytes per readDocumentFirst/Next).
 */
public class BrokerStore {

	private static final Log logger = LogFactory.getLog(BrokerStore.class);

	private static final AtomicLong DB_COUNTER = new AtomicLong();

	/** rights of a user on a document without ACL */
	static final int ALL_RIGHTS = SaConstants.ACC_WRONG_TYPE - 1;

	static final class User {
		String password;
		String mandant;
		boolean readonly;
	}

	static final class Element {
		final String fileName;
		final byte[] data;

		Element(String name, byte[] bytes) {
			this.fileName = name;
			this.data = bytes;
		}
	}

	static final class Version {
		String hdoc;
		String user;
		String revision;
		Date time = new Date();
		String comment;
		Map<String, SaPropertyValue> props = new LinkedHashMap<String, SaPropertyValue>();
		List<Element> elements = new ArrayList<Element>();
	}

	static final class Doc {
		String sysRowId;
		String ddc;
		String mandant;
		String acl = "";
		List<Version> versions = new ArrayList<Version>();
		String lockUser;
		int lockType;

		Version current() {
			return versions.get(versions.size() - 1);
		}

		Doc copy() {
			Doc doc = new Doc();
			doc.sysRowId = sysRowId;
			doc.ddc = ddc;
			doc.mandant = mandant;
			doc.acl = acl;
			doc.versions = new ArrayList<Version>(versions);
			doc.lockUser = lockUser;
			doc.lockType = lockType;
			return doc;
		}
	}

	/** a document being created or changed by a session, until storeDocument */
	static final class Pending {
		Doc doc;
		String ddc;
		String hdoc;
		String sysRowId;
		Map<String, SaPropertyValue> props = new LinkedHashMap<String, SaPropertyValue>();
		List<Element> elements = new ArrayList<Element>();
		ByteArrayOutputStream current;
		String currentName;
	}

	static final class Session {
		int token;
		String user;
		String mandant;
		int type;
		boolean readonly;
		Pending pending;
		/** open reads by handle and file name */
		Map<String, byte[]> reads = new HashMap<String, byte[]>();
		Map<String, Doc> snapshot;
	}

	final Properties config;
	final Map<String, User> users = new HashMap<String, User>();
	/** DDC name -> field descriptions, in configured order */
	final Map<String, SaJNIFieldDescription[]> ddcs = new LinkedHashMap<String, SaJNIFieldDescription[]>();
	/** ACL name -> user (or *) -> rights */
	final Map<String, Map<String, Integer>> acls = new LinkedHashMap<String, Map<String, Integer>>();
	final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	/** sysRowId -> document */
	Map<String, Doc> docs = new LinkedHashMap<String, Doc>();
	final Map<Integer, SaEventFilter> filters = new LinkedHashMap<Integer, SaEventFilter>();
	final Map<String, SaEvent> events = Collections.synchronizedMap(new LinkedHashMap<String, SaEvent>());
	/** host:port of the clients' SaRMIReply registries */
	final List<String> replyConnections = new Vector<String>();
	final int chunkSize;

	private final String dbUrl = "jdbc:h2:mem:sydador" + DB_COUNTER.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
	private final Connection db;
	private final ExecutorService eventSender = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "sydador-events");
		thread.setDaemon(true);
		return thread;
	});
	private int nextToken = 1000;
	private int nextFilter = 1;
	private long nextId = 0x1000;
	private long nextRead = 1;

	public BrokerStore(Properties props) throws SQLException {
		this.config = props;
		this.chunkSize = Integer.parseInt(props.getProperty("chunksize", "1048576"));
		this.db = DriverManager.getConnection(dbUrl);
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key).trim();
			if (key.startsWith("user.")) {
				String[] parts = value.split(";");
				User user = new User();
				user.password = parts[0];
				user.mandant = parts.length > 1 ? parts[1] : "";
				user.readonly = parts.length > 2 && "readonly".equals(parts[2]);
				users.put(key.substring(5), user);
			} else if (key.startsWith("acl.")) {
				Map<String, Integer> entries = new LinkedHashMap<String, Integer>();
				for (String entry : value.split(",")) {
					int colon = entry.lastIndexOf(':');
					entries.put(entry.substring(0, colon).trim(), Integer.valueOf(entry.substring(colon + 1).trim()));
				}
				acls.put(key.substring(4), entries);
			}
		}
		for (String key : new java.util.TreeSet<String>(props.stringPropertyNames())) {
			if (key.startsWith("ddc.")) {
				addDDC(key.substring(4), props.getProperty(key));
			}
		}
	}

	private void addDDC(String name, String definition) throws SQLException {
		List<SaJNIFieldDescription> fields = new ArrayList<SaJNIFieldDescription>();
		StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(name)
				.append(" (SYSROWID VARCHAR(40) PRIMARY KEY, HDOC VARCHAR(40), MANDANT VARCHAR(100), ACL VARCHAR(100)");
		for (String spec : definition.split(",")) {
			String[] parts = spec.trim().split(":");
			SaJNIFieldDescription field = new SaJNIFieldDescription();
			field.setName(parts[0]);
			field.setDbName(parts[0].toUpperCase());
			field.setFieldType(Integer.parseInt(parts[1]));
			field.setMandatory(parts.length > 2 && "mandatory".equals(parts[2]));
			field.setLength(field.isStringFieldType() ? 255 : 0);
			fields.add(field);
			ddl.append(", ").append(field.getDbName()).append(' ').append(sqlType(field.getFieldType()));
		}
		ddcs.put(name, fields.toArray(new SaJNIFieldDescription[fields.size()]));
		try (Statement statement = db.createStatement()) {
			statement.execute(ddl.append(')').toString());
		}
	}

	private static String sqlType(int fieldType) {
		switch (fieldType) {
		case SaConstants.FT_INTEGER:
		case SaConstants.FT_COUNTER:
			return "INTEGER";
		case SaConstants.FT_DOUBLE:
		case SaConstants.FT_CURRENCY:
			return "DOUBLE PRECISION";
		case SaConstants.FT_BOOLEAN:
			return "BOOLEAN";
		case SaConstants.FT_DATE:
			return "DATE";
		case SaConstants.FT_TIME:
			return "TIME";
		case SaConstants.FT_DATETIME:
		case SaConstants.FT_HIJRIDATE:
			return "TIMESTAMP";
		default:
			return "VARCHAR(4000)";
		}
	}

	/**
	 * @return the answer of loadSettings for a section: all settings.&lt;section&gt;.* keys (none
	 *         for an unknown section)
	 */
	public synchronized Properties settings(String section) {
		Properties result = new Properties();
		String prefix = "settings." + section + ".";
		for (String key : config.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				result.setProperty(key.substring(prefix.length()), config.getProperty(key));
			}
		}
		return result;
	}

	public synchronized int logon(String userName, String password, int type, String mandant, boolean checkPassword)
			throws SaRMIAuthenticationException {
		User user = users.get(userName);
		// without a password the client has checked it (LDAP bind); the user must still be known
		if (user == null || (checkPassword && !user.password.equals(password))) {
			throw new SaRMIAuthenticationException("Logon failed: user does not exist or wrong password: " + userName);
		}
		if (!Arrays.asList(config.getProperty("clientkinds", "").split(",")).contains(String.valueOf(type))) {
			throw new SaRMIAuthenticationException("Logon failed: invalid client kind " + type);
		}
		if (user.mandant.length() > 0 && mandant != null && mandant.length() > 0 && !user.mandant.equals(mandant)) {
			throw new SaRMIAuthenticationException("Logon failed: user " + userName + " is not in mandant " + mandant);
		}
		Session session = new Session();
		session.token = nextToken++;
		session.user = userName;
		session.mandant = mandant != null && mandant.length() > 0 ? mandant : user.mandant;
		session.type = type;
		session.readonly = user.readonly;
		sessions.put(session.token, session);
		createMandantViews(session.mandant);
		logger.info("logon " + userName + " mandant " + session.mandant + " token " + session.token);
		return session.token;
	}

	private void createMandantViews(String mandant) {
		try (Statement statement = db.createStatement()) {
			statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema(mandant));
			for (String ddc : ddcs.keySet()) {
				statement.execute("CREATE VIEW IF NOT EXISTS " + schema(mandant) + "." + ddc + " AS SELECT * FROM PUBLIC." + ddc
						+ " WHERE MANDANT = '" + mandant.replace("'", "''") + "'");
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String schema(String mandant) {
		return "\"M_" + mandant.replace("\"", "") + "\"";
	}

	public synchronized boolean logoff(int token) throws SaRMIAuthenticationException {
		session(token);
		sessions.remove(token);
		return true;
	}

	public synchronized Session session(int token) throws SaRMIAuthenticationException {
		Session session = sessions.get(token);
		if (session == null) {
			throw new SaRMIAuthenticationException("User is not logged in (token " + token + ")");
		}
		return session;
	}

	public synchronized SaJNIFieldDescription[] fields(String ddc) throws SaRMIDDCException {
		SaJNIFieldDescription[] fields = ddc == null ? null : ddcs.get(ddc);
		if (fields == null) {
			for (Map.Entry<String, SaJNIFieldDescription[]> entry : ddcs.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(ddc)) {
					return entry.getValue();
				}
			}
			throw new SaRMIDDCException("Invalid DDC name: " + ddc);
		}
		return fields;
	}

	public synchronized String ddcName(String ddc) throws SaRMIDDCException {
		fields(ddc);
		for (String name : ddcs.keySet()) {
			if (name.equalsIgnoreCase(ddc)) {
				return name;
			}
		}
		return ddc;
	}

	synchronized String newId() {
		return String.format("%08X", nextId++);
	}

	synchronized long newRead() {
		return nextRead++;
	}

	/**
	 * @return the document of a sysRowId or of the handle of one of its versions
	 */
	public synchronized Doc doc(Session session, String id) throws SaRMIGetNodeException {
		Doc doc = docs.get(id);
		if (doc == null) {
			for (Doc candidate : docs.values()) {
				if (version(candidate, id) != null) {
					doc = candidate;
					break;
				}
			}
		}
		if (doc == null || !doc.mandant.equals(session.mandant)) {
			throw new SaRMIGetNodeException("Node not found: " + id);
		}
		return doc;
	}

	static Version version(Doc doc, String hdoc) {
		for (Version version : doc.versions) {
			if (version.hdoc.equals(hdoc)) {
				return version;
			}
		}
		return null;
	}

	/**
	 * @return the ACC_* rights of the session's user on the document
	 */
	public synchronized int rights(Session session, Doc doc) {
		return rights(session.user, session.readonly, doc);
	}

	/**
	 * @return the ACC_* rights of a user on the document: all without ACL, else the ACL's entry
	 *         for the user or for "*"; read only users may only read
	 */
	public synchronized int rights(String user, boolean readonly, Doc doc) {
		int rights = ALL_RIGHTS;
		Map<String, Integer> acl = acls.get(doc.acl);
		if (acl != null) {
			Integer entry = acl.get(user);
			rights = entry != null ? entry.intValue() : (acl.containsKey("*") ? acl.get("*").intValue() : 0);
		}
		if (readonly) {
			rights &= SaConstants.ACC_READ | SaConstants.ACC_VISIBLE;
		}
		return rights;
	}

	/**
	 * Stores the field values of the document's current version into its DDC table.
	 */
	synchronized void mirror(Doc doc) throws SaRMISQLException {
		SaJNIFieldDescription[] fields = ddcs.get(doc.ddc);
		try (PreparedStatement delete = db.prepareStatement("DELETE FROM " + doc.ddc + " WHERE SYSROWID = ?")) {
			delete.setString(1, doc.sysRowId);
			delete.executeUpdate();
			if (!docs.containsKey(doc.sysRowId)) {
				return;
			}
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(doc.ddc).append(" (SYSROWID, HDOC, MANDANT, ACL");
			for (SaJNIFieldDescription field : fields) {
				sql.append(", ").append(field.getDbName());
			}
			sql.append(") VALUES (?, ?, ?, ?").append(", ?".repeat(fields.length)).append(')');
			try (PreparedStatement insert = db.prepareStatement(sql.toString())) {
				insert.setString(1, doc.sysRowId);
				insert.setString(2, doc.current().hdoc);
				insert.setString(3, doc.mandant);
				insert.setString(4, doc.acl);
				for (int i = 0; i < fields.length; i++) {
					SaPropertyValue value = doc.current().props.get(fields[i].getName().toLowerCase());
					insert.setObject(5 + i, value == null || value.isEmpty() ? null : jdbcValue(value.getValues()[0]));
				}
				insert.executeUpdate();
			}
		} catch (SQLException e) {
			throw new SaRMISQLException(e.getMessage(), e);
		}
	}

	private static Object jdbcValue(SaValue value) {
		switch (value.getValueType()) {
		case SaConstants.FT_INTEGER:
		case SaConstants.FT_COUNTER:
			return value.getIntValue();
		case SaConstants.FT_DOUBLE:
		case SaConstants.FT_CURRENCY:
			return value.getFloatValue();
		case SaConstants.FT_BOOLEAN:
			return value.getBoolValue();
		case SaConstants.FT_DATE:
			return new java.sql.Date(value.getCalendarValue().getTimeInMillis());
		case SaConstants.FT_TIME:
			return new java.sql.Time(value.getCalendarValue().getTimeInMillis());
		case SaConstants.FT_DATETIME:
		case SaConstants.FT_HIJRIDATE:
			return new java.sql.Timestamp(value.getCalendarValue().getTimeInMillis());
		default:
			return value.asString();
		}
	}

	private static SaJNIValue saValue(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Long) {
			return new SaJNIValue(((Number) value).intValue(), SaConstants.FT_INTEGER);
		}
		if (value instanceof Number) {
			return new SaJNIValue(((Number) value).doubleValue(), SaConstants.FT_DOUBLE);
		}
		if (value instanceof Boolean) {
			return new SaJNIValue(((Boolean) value).booleanValue());
		}
		if (value instanceof java.sql.Date) {
			return new SaJNIValue((Date) value, SaConstants.FT_DATE);
		}
		if (value instanceof java.sql.Time) {
			return new SaJNIValue((Date) value, SaConstants.FT_TIME);
		}
		if (value instanceof Date) {
			return new SaJNIValue((Date) value, SaConstants.FT_DATETIME);
		}
		return new SaJNIValue(String.valueOf(value), SaConstants.FT_STRING);
	}

	/**
	 * Runs a query; with a session in the session's mandant (its views), and only rows whose
	 * SYSROWID the user may read.
	 * 
	 * @return rows as column label -> value
	 */
	public synchronized List<Map<String, Object>> query(Session session, String sql, List<?> parameters) throws SaRMISQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Statement schema = db.createStatement()) {
			schema.execute("SET SCHEMA " + (session == null ? "PUBLIC" : schema(session.mandant)));
			try (PreparedStatement statement = db.prepareStatement(sql)) {
				for (int i = 0; parameters != null && i < parameters.size(); i++) {
					statement.setObject(i + 1, parameters.get(i));
				}
				try (ResultSet resultSet = statement.executeQuery()) {
					ResultSetMetaData meta = resultSet.getMetaData();
					while (resultSet.next()) {
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							row.put(meta.getColumnLabel(i), resultSet.getObject(i));
						}
						Object sysRowId = row.get("SYSROWID");
						Doc doc = sysRowId == null ? null : docs.get(sysRowId.toString());
						if (session == null || doc == null || (rights(session, doc) & SaConstants.ACC_READ) != 0) {
							rows.add(row);
						}
					}
				}
			} finally {
				schema.execute("SET SCHEMA PUBLIC");
			}
		} catch (SQLException e) {
			throw new SaRMISQLException(e.getMessage(), e);
		}
		return rows;
	}

	public synchronized int update(String sql, List<Object> parameters) throws SaRMISQLException {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; parameters != null && i < parameters.size(); i++) {
				statement.setObject(i + 1, parameters.get(i));
			}
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new SaRMISQLException(e.getMessage(), e);
		}
	}

	/**
	 * @return one property value per column, named as the DDC field where the column is one
	 */
	public synchronized SaPropertyValue[] toProperties(String ddc, Map<String, Object> row) {
		List<SaPropertyValue> result = new ArrayList<SaPropertyValue>();
		SaJNIFieldDescription[] fields = ddc == null ? null : ddcs.get(ddc);
		for (Map.Entry<String, Object> column : row.entrySet()) {
			String name = column.getKey();
			for (int i = 0; fields != null && i < fields.length; i++) {
				if (fields[i].getDbName().equalsIgnoreCase(name)) {
					name = fields[i].getName();
				}
			}
			SaPropertyValueImpl value = new SaPropertyValueImpl(ddc, name);
			if (column.getValue() != null) {
				value.addValue(saValue(column.getValue()));
			}
			result.add(value);
		}
		return result.toArray(new SaPropertyValue[result.size()]);
	}

	/**
	 * Keeps an event and tells every connected client, unless event filters are set and none of
	 * them selects the event.
	 */
	public synchronized void raise(Doc doc, int eventNumber, List<String> changedFields) {
		if (!filters.isEmpty()) {
			boolean selected = false;
			for (SaEventFilter filter : filters.values()) {
				selected |= matches(filter, doc, eventNumber);
			}
			if (!selected) {
				return;
			}
		}
		String transactionId = newId();
		Version current = doc.versions.isEmpty() ? null : doc.current();
		SaEvent event = new SaEventImpl(doc.sysRowId, current == null ? "" : current.hdoc, eventNumber, 0, new Date(),
				transactionId, null);
		events.put(transactionId, event);
		while (events.size() > SaConstants.EVENT_COUNT) {
			events.remove(events.keySet().iterator().next());
		}
		List<String> messages = new ArrayList<String>();
		for (String field : changedFields) {
			messages.add(SaConstants.EVENT_CALLBACK_PROPERTIES_CHANGED + " " + doc.sysRowId + " " + field);
		}
		messages.add(SaConstants.EVENT_CALLBACK_TRANSACTION_FINISHED + " transaction " + transactionId);
		for (String connection : new ArrayList<String>(replyConnections)) {
			eventSender.execute(() -> send(connection, messages));
		}
	}

	private void send(String connection, List<String> messages) {
		int colon = connection.lastIndexOf(':');
		try {
			SaReplyApplication reply = (SaReplyApplication) LocateRegistry
					.getRegistry(connection.substring(0, colon), Integer.parseInt(connection.substring(colon + 1)))
					.lookup("SaRMIReply");
			for (String message : messages) {
				int blank = message.indexOf(' ');
				reply.raiseRemoteEvent(Integer.parseInt(message.substring(0, blank)), message.substring(blank + 1));
			}
		} catch (Exception e) {
			logger.warn("Event not delivered to " + connection + ": " + e.getMessage());
		}
	}

	/**
	 * A filter selects events of its number on its DDC whose document fields match its values:
	 * all of them, or any where a value has EVENT_FILTER_FLAG_OR; NOT negates, TRIM and NOCASE
	 * loosen the comparison.
	 */
	boolean matches(SaEventFilter filter, Doc doc, int eventNumber) {
		if (filter.getNumber() != eventNumber || (filter.getDbName() != null && !filter.getDbName().equalsIgnoreCase(doc.ddc))) {
			return false;
		}
		boolean result = true;
		SaFilterValue[] values = filter.getFilters();
		for (int i = 0; values != null && i < values.length; i++) {
			int flags = values[i].getFlags();
			SaPropertyValue property = doc.versions.isEmpty() ? null
					: doc.current().props.get(values[i].getFieldName().toLowerCase());
			String actual = property == null ? "" : property.getStringValue();
			String expected = values[i].getFilterValue() == null ? "" : values[i].getFilterValue();
			if ((flags & SaConstants.EVENT_FILTER_FLAG_TRIM) != 0) {
				actual = actual.trim();
				expected = expected.trim();
			}
			boolean match = (flags & SaConstants.EVENT_FILTER_FLAG_NOCASE) != 0 ? actual.equalsIgnoreCase(expected)
					: actual.equals(expected);
			if ((flags & SaConstants.EVENT_FILTER_FLAG_NOT) != 0) {
				match = !match;
			}
			result = (i > 0 && (flags & SaConstants.EVENT_FILTER_FLAG_OR) != 0) ? result || match : (i == 0 ? match : result && match);
		}
		return result;
	}

	public synchronized int addFilter(SaEventFilter filter) {
		int number = nextFilter++;
		filters.put(number, filter);
		return number;
	}

	public synchronized boolean removeFilter(SaEventFilter filter) {
		if (filter instanceof SaRMIEventFilter) {
			return filters.remove(((SaRMIEventFilter) filter).getFilterNumber()) != null;
		}
		return false;
	}

	public synchronized Vector<SaEvent> allEvents() {
		return new Vector<SaEvent>(events.values());
	}

	public void close() {
		eventSender.shutdownNow();
		try {
			db.createStatement().execute("SHUTDOWN");
		} catch (SQLException e) {
			logger.debug(e.getMessage());
		}
	}
}
