package stubs.cba;

import de.belvivia.cbafacademanager.CbaFacadeManager;
import de.belvivia.cbafacademanager.FaultBean;
import de.belvivia.cbafacademanager.SaaSTecException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.jws.WebService;

/**
 * Stand-in for the outside CBA server's CbaFacadeManager service (service SaaSTecServiceService): keeps
 * sessions and in-memory tables of rows (column name to value, key column recid). Tables travel as text:
 * a header line of tab-separated column names, then one tab-separated line per row. Filters are
 * "column=value&amp;column=value". A transaction keeps a copy of the tables that TransactionEnd with
 * "rollback" restores. Every call but Login needs a session; errors answer the SaaSTecException fault.
 */
@WebService(serviceName = "SaaSTecServiceService", portName = "CbaFacadeManagerSOAP",
		targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
		endpointInterface = "de.belvivia.cbafacademanager.CbaFacadeManager")
public class CbaFacadeEndpoint implements CbaFacadeManager {

	static class Session {
		Map<String, String> options;
		Map<String, String> userFilter = new HashMap<String, String>();
		int transaction;
		Map<String, List<Map<String, String>>> snapshot;
	}

	private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Integer> counters = new HashMap<String, Integer>();
	private int lastRecid = 0;
	private int lastTransaction = 0;

	static Map<String, String> parse(String parameters) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		if (parameters != null) {
			for (String pair : parameters.split("&")) {
				if (pair.indexOf('=') > 0) {
					res.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
				}
			}
		}
		return res;
	}

	private static SaaSTecException fault(String message) {
		return new SaaSTecException(message, new FaultBean());
	}

	private Session session(String sessionId) throws SaaSTecException {
		Session session = sessions.get(sessionId);
		if (session == null) {
			throw fault("invalid session: " + sessionId);
		}
		return session;
	}

	private List<Map<String, String>> table(String name) {
		List<Map<String, String>> rows = tables.get(name.toLowerCase());
		if (rows == null) {
			rows = new ArrayList<Map<String, String>>();
			tables.put(name.toLowerCase(), rows);
		}
		return rows;
	}

	private Map<String, String> row(String table, String recid) throws SaaSTecException {
		for (Map<String, String> row : table(table)) {
			if (row.get("recid").equals(recid)) {
				return row;
			}
		}
		throw fault("no row " + recid + " in table " + table);
	}

	/** The rows matching the filter and the session's user filter, sorted by "column [desc]". */
	private List<Map<String, String>> query(Session session, String table, String filter, String sort) {
		List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		Map<String, String> conditions = new HashMap<String, String>(session.userFilter);
		conditions.putAll(parse(filter));
		rows: for (Map<String, String> row : table(table)) {
			for (Map.Entry<String, String> condition : conditions.entrySet()) {
				String value = row.get(condition.getKey());
				if (value != null && !value.equalsIgnoreCase(condition.getValue())) {
					continue rows;
				}
			}
			res.add(row);
		}
		if (sort != null && !sort.trim().isEmpty()) {
			String[] order = sort.trim().split("\\s+");
			Comparator<Map<String, String>> comparator = Comparator.comparing(row -> String.valueOf(row.get(order[0])));
			res.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
		}
		return res;
	}

	/** Header of the named (comma-separated) or all columns, then one line per row. */
	private static String format(List<Map<String, String>> rows, String attributes, String separator) {
		Set<String> columns = new LinkedHashSet<String>();
		if (attributes != null && !attributes.trim().isEmpty()) {
			for (String column : attributes.split("[,\t]")) {
				columns.add(column.trim());
			}
		} else {
			columns.add("recid");
			for (Map<String, String> row : rows) {
				columns.addAll(row.keySet());
			}
		}
		StringBuilder res = new StringBuilder(String.join(separator, columns)).append("\n");
		for (Map<String, String> row : rows) {
			List<String> values = new ArrayList<String>();
			for (String column : columns) {
				values.add(row.get(column) == null ? "" : row.get(column));
			}
			res.append(String.join(separator, values)).append("\n");
		}
		return res.toString();
	}

	@Override
	public synchronized String login(String options) throws SaaSTecException {
		Map<String, String> parameters = parse(options);
		if (parameters.get("sid") == null || parameters.get("sid").isEmpty()) {
			throw fault("login without sid");
		}
		Session session = new Session();
		session.options = parameters;
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, session);
		return sessionId;
	}

	@Override
	public synchronized void logout(String sessionId) throws SaaSTecException {
		session(sessionId);
		sessions.remove(sessionId);
	}

	@Override
	public synchronized int transactionBegin(String sessionId) throws SaaSTecException {
		Session session = session(sessionId);
		if (session.transaction != 0) {
			throw fault("transaction " + session.transaction + " is still open");
		}
		session.snapshot = new HashMap<String, List<Map<String, String>>>();
		for (Map.Entry<String, List<Map<String, String>>> table : tables.entrySet()) {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> row : table.getValue()) {
				rows.add(new LinkedHashMap<String, String>(row));
			}
			session.snapshot.put(table.getKey(), rows);
		}
		session.transaction = ++lastTransaction;
		return session.transaction;
	}

	/** Commits the session's transaction, or with "rollback" (or "false") restores the tables. */
	@Override
	public synchronized void transactionEnd(String sessionId, String commit) throws SaaSTecException {
		Session session = session(sessionId);
		if (session.transaction == 0) {
			throw fault("no open transaction");
		}
		if ("rollback".equalsIgnoreCase(commit) || "false".equalsIgnoreCase(commit)) {
			tables.clear();
			tables.putAll(session.snapshot);
		}
		session.snapshot = null;
		session.transaction = 0;
	}

	@Override
	public synchronized int transactionNumber(String sessionId) throws SaaSTecException {
		return session(sessionId).transaction;
	}

	@Override
	public synchronized String accessCode(String arg0) throws SaaSTecException {
		throw fault("AccessCode is not supported by the stand-in");
	}

	@Override
	public synchronized void statusSet(String sessionId, String table, int recid, String status, String content)
			throws SaaSTecException {
		session(sessionId);
		row(table, String.valueOf(recid)).put("status", status);
	}

	/**
	 * Saves the rows of data into the table: a row whose @state is D is deleted, one with a known recid
	 * updated, any other inserted with a new recid. Answers recid, transaction and error flag per row.
	 */
	@Override
	public synchronized String save(String sessionId, String table, String data, String flag)
			throws SaaSTecException {
		Session session = session(sessionId);
		List<String> lines = new ArrayList<String>(Arrays.asList(data.split("\r?\n")));
		List<String> names = Arrays.asList(lines.remove(0).split("\t", -1));
		StringBuilder res = new StringBuilder("recid\ttrans_recid\t@error_flag\t@error\n");
		for (String line : lines) {
			String[] values = line.split("\t", -1);
			if (values.length != names.size()) {
				throw fault("line does not match the header: " + line);
			}
			Map<String, String> changes = new LinkedHashMap<String, String>();
			for (int i = 0; i < values.length; i++) {
				changes.put(names.get(i), values[i]);
			}
			String state = changes.remove("@state");
			String recid = changes.remove("recid");
			Map<String, String> row = null;
			for (Map<String, String> one : table(table)) {
				if (one.get("recid").equals(recid)) {
					row = one;
				}
			}
			if ("D".equalsIgnoreCase(state)) {
				if (row == null) {
					throw fault("no row " + recid + " in table " + table);
				}
				table(table).remove(row);
			} else if (row != null) {
				row.putAll(changes);
			} else {
				row = new LinkedHashMap<String, String>();
				recid = String.valueOf(++lastRecid);
				row.put("recid", recid);
				row.putAll(changes);
				table(table).add(row);
			}
			res.append(recid).append("\t").append(session.transaction).append("\tI\t\n");
		}
		return res.toString();
	}

	@Override
	public synchronized String select(String sessionId, String table, String filter, String sort,
			String attributes, int startLine, int lineCount) throws SaaSTecException {
		List<Map<String, String>> rows = query(session(sessionId), table, filter, sort);
		int from = Math.min(Math.max(startLine, 0), rows.size());
		int to = lineCount > 0 ? Math.min(from + lineCount, rows.size()) : rows.size();
		return format(rows.subList(from, to), attributes, "\t");
	}

	@Override
	public synchronized String exportData(String sessionId, String table, String type, String filter, String sort,
			String flag) throws SaaSTecException {
		return format(query(session(sessionId), table, filter, sort), null, ";");
	}

	/** Saves the rows of a tab-separated file (header line first) into the table. */
	@Override
	public void importData(String sessionId, String table, String selection, String parameters, String filename)
			throws SaaSTecException {
		String data;
		try {
			data = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw fault("cannot read " + filename + ": " + e.getMessage());
		}
		save(sessionId, table, data, "");
	}

	/** Function user-filter restricts every later read of the session to the given column values. */
	@Override
	public synchronized String executeFunction(String sessionId, String scope, int recid, String function,
			String parameter, String flag) throws SaaSTecException {
		Session session = session(sessionId);
		if ("user-filter".equals(function)) {
			session.userFilter = parse(parameter);
			return "";
		}
		throw fault("unknown function " + function + " for " + scope);
	}

	@Override
	public synchronized int counter(String sessionId, String counterName) throws SaaSTecException {
		session(sessionId);
		Integer value = counters.get(counterName);
		counters.put(counterName, value == null ? 1 : value + 1);
		return counters.get(counterName);
	}

	@Override
	public synchronized String valueGet(String sessionId, String table, String recid, String attribute,
			String index, String max) throws SaaSTecException {
		session(sessionId);
		return row(table, recid).get(attribute);
	}

	@Override
	public synchronized String valueList(String sessionId, String table, String filter, String sort,
			String attributes, String flags) throws SaaSTecException {
		return format(query(session(sessionId), table, filter, sort), attributes, "\t");
	}

	@Override
	public synchronized String documentFile(String sessionId, String order, int recid, String filename, String flags)
			throws SaaSTecException {
		throw fault("DocumentFile is not supported by the stand-in");
	}

	/** Loads each &lt;table&gt;.tsv file of the folder (header line first) as a table. */
	public synchronized void load(String folder) throws Exception {
		String sessionId = login("sid=load");
		try (Stream<Path> files = Files.list(Paths.get(folder))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = file.getFileName().toString();
				if (name.endsWith(".tsv")) {
					importData(sessionId, name.substring(0, name.length() - 4), "", "", file.toString());
				}
			}
		}
		logout(sessionId);
	}
}
