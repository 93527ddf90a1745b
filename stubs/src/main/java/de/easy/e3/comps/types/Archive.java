/*
 * Part of the stand-in for the EASY ENTERPRISE archive client (not served by any registry):
 * the archive server is outside, so its pools, document schemas and documents are kept in
 * a local folder instead. The folder is the JNDI provider URL the delegates are given
 * (setting eex-jndi-url) when it is a file: URL; any other URL is never contacted and names
 * a folder below ${jboss.server.data.dir} (else java.io.tmpdir)/eex-archive.
 *
 * Layout: users.properties (optional user=password; without it every login is taken),
 * schemas/<schema>.properties, pools/<pool>/<id>/document.properties and
 * pools/<pool>/<id>/blobs/<blob id>. A pool or schema named by a new document and not yet
 * there is made then; a schema learns the attributes its documents get.
 */
package de.easy.e3.comps.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;

import de.easy.e3.comps.ejb.SecurityContextVO;
import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.DocumentNotFoundException;
import de.easy.e3.comps.exceptions.SystemException;
import de.easy.e3.comps.interfaces.AttributeDescription;
import de.easy.e3.comps.interfaces.DocumentSchema;
import de.easy.e3.comps.interfaces.Resource;

/**
 * A JNDI client uses Context.PROVIDER_URL to reach its naming service, but this stub only turns it
 * into a local folder and never looks anything up.
 */
class Archive {

	static final String INSTANCE = "easy://archive";
	private static final Map<File, Archive> ARCHIVES = new HashMap<File, Archive>();

	final File root;

	private Archive(File root) {
		this.root = root;
	}

	static synchronized Archive at(Hashtable environment) throws SystemException {
		Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
		File root;
		if (url != null && url.toString().startsWith("file:")) {
			root = new File(URI.create(url.toString()));
		} else {
			String base = System.getProperty("jboss.server.data.dir", System.getProperty("java.io.tmpdir"));
			String name = url == null || url.toString().isEmpty() ? "default" : url.toString().replaceAll("[^A-Za-z0-9.-]+", "_");
			root = new File(new File(base, "eex-archive"), name);
		}
		root = root.getAbsoluteFile();
		if (!new File(root, "pools").isDirectory() && !new File(root, "pools").mkdirs()) {
			throw new SystemException("archive folder cannot be made: " + root);
		}
		new File(root, "schemas").mkdirs();
		Archive archive = ARCHIVES.get(root);
		if (archive == null) {
			archive = new Archive(root);
			ARCHIVES.put(root, archive);
		}
		return archive;
	}

	// ---- sessions

	SecurityContextVO login(Map values) throws SystemException, BusinessComponentsException {
		String user = values == null ? null : (String) values.get("login.username");
		String password = values == null ? null : (String) values.get("login.password");
		if (user == null || user.isEmpty()) {
			throw new BusinessComponentsException("login failed: no user name");
		}
		File users = new File(root, "users.properties");
		if (users.isFile()) {
			String stored = load(users).getProperty(user);
			if (stored == null || !stored.equals(password)) {
				throw new BusinessComponentsException("login failed for " + user);
			}
		}
		return new SecurityContextVO(INSTANCE);
	}

	void check(SecurityContextVO context) throws BusinessComponentsException {
		if (context == null || !INSTANCE.equals(context.getInstanceReference())) {
			throw new BusinessComponentsException("not logged in to " + INSTANCE);
		}
	}

	// ---- resources

	synchronized List<Resource> pools() {
		List<Resource> result = new ArrayList<Resource>();
		for (String name : sorted(new File(root, "pools").list())) {
			if (new File(new File(root, "pools"), name).isDirectory()) {
				result.add(new NamedResource(name));
			}
		}
		return result;
	}

	/** every schema may be used in every pool */
	synchronized List<Resource> schemas() {
		List<Resource> result = new ArrayList<Resource>();
		for (String file : sorted(new File(root, "schemas").list())) {
			if (file.endsWith(".properties")) {
				String name = file.substring(0, file.length() - ".properties".length());
				result.add(new NamedResource(name));
			}
		}
		return result;
	}

	/** the pool a reference "<instance>/<pool>" names; null when it names none */
	static String poolOf(String reference) {
		if (reference == null || !reference.startsWith(INSTANCE + "/")) {
			return null;
		}
		String pool = reference.substring(INSTANCE.length() + 1);
		return pool.matches("[^/\\\\]+") && !pool.equals("..") && !pool.equals(".") ? pool : null;
	}

	synchronized DocumentSchema schema(String name) throws SystemException, BusinessComponentsException {
		File file = schemaFile(name);
		if (!file.isFile()) {
			throw new BusinessComponentsException("no document schema " + name);
		}
		final Properties p = load(file);
		final List<AttributeDescription> attributes = new ArrayList<AttributeDescription>();
		for (final String attribute : p.getProperty("attributes", "").split(",")) {
			if (attribute.isEmpty()) {
				continue;
			}
			attributes.add(new AttributeDescription() {
				public String getName() {
					return attribute;
				}

				public String getPropertyValue(String propertyName) {
					return p.getProperty(attribute + "." + propertyName);
				}
			});
		}
		return new DocumentSchema() {
			public AttributeDescription[] getAttributeDescriptions() {
				return attributes.toArray(new AttributeDescription[attributes.size()]);
			}
		};
	}

	private File schemaFile(String name) throws BusinessComponentsException {
		if (name == null || !name.matches("[^/\\\\]+") || name.startsWith(".")) {
			throw new BusinessComponentsException("no document schema " + name);
		}
		return new File(new File(root, "schemas"), name + ".properties");
	}

	/** adds the attributes the schema does not list yet, as text attributes */
	synchronized void learn(String schemaName, List<String> attributeNames) throws SystemException, BusinessComponentsException {
		File file = schemaFile(schemaName);
		Properties p = file.isFile() ? load(file) : new Properties();
		List<String> known = new ArrayList<String>(Arrays.asList(p.getProperty("attributes", "").split(",")));
		known.remove("");
		for (String name : attributeNames) {
			if (!known.contains(name)) {
				known.add(name);
				p.setProperty(name + ".Type", AttributeType.TEXT.name());
				p.setProperty(name + ".DisplayName", name);
				p.setProperty(name + ".IsSystemAttribute", "true");
			}
		}
		p.setProperty("attributes", String.join(",", known));
		store(p, file);
	}

	// ---- documents

	File poolDir(String pool) {
		return new File(new File(root, "pools"), pool);
	}

	/** the folder of the document a reference "<instance>/<pool>/<id>" names */
	synchronized File documentDir(String reference) throws DocumentNotFoundException {
		int slash = reference == null ? -1 : reference.lastIndexOf('/');
		String pool = slash < 0 ? null : poolOf(reference.substring(0, slash));
		String id = slash < 0 ? "" : reference.substring(slash + 1);
		if (pool == null || !id.matches("[A-Za-z0-9-]+")) {
			throw new DocumentNotFoundException("no document " + reference);
		}
		File dir = new File(poolDir(pool), id);
		if (!new File(dir, "document.properties").isFile()) {
			throw new DocumentNotFoundException("no document " + reference);
		}
		return dir;
	}

	static String newId() {
		return UUID.randomUUID().toString();
	}

	/** references of the documents whose attributes equal all NAME = 'value' terms of the query */
	synchronized List<String> search(String query) throws SystemException, BusinessComponentsException {
		Map<String, String> terms = new HashMap<String, String>();
		Matcher m = Pattern.compile("\\s*([\\w.#-]+)\\s*=\\s*'((?:[^']|'')*)'\\s*(?:and\\b|$)", Pattern.CASE_INSENSITIVE)
				.matcher(query == null ? "" : query);
		int end = 0;
		while (m.find() && m.start() == end) {
			terms.put(m.group(1), m.group(2).replace("''", "'"));
			end = m.end();
		}
		if (terms.isEmpty() || end != query.length()) {
			throw new BusinessComponentsException("query not understood (NAME = 'value' [AND ...] only): " + query);
		}
		List<String> result = new ArrayList<String>();
		for (Resource pool : pools()) {
			for (String id : sorted(poolDir(pool.getName()).list())) {
				File meta = new File(new File(poolDir(pool.getName()), id), "document.properties");
				if (!meta.isFile()) {
					continue;
				}
				Properties p = load(meta);
				boolean all = true;
				for (Map.Entry<String, String> t : terms.entrySet()) {
					all &= t.getValue().equals(p.getProperty("attr." + t.getKey()));
				}
				if (all) {
					result.add(INSTANCE + "/" + pool.getName() + "/" + id);
				}
			}
		}
		return result;
	}

	// ---- files

	static Properties load(File file) throws SystemException {
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SystemException("cannot read " + file, e);
		}
		return p;
	}

	static void store(Properties p, File file) throws SystemException {
		try {
			file.getParentFile().mkdirs();
			File tmp = new File(file.getPath() + ".tmp");
			OutputStream out = new FileOutputStream(tmp);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				file.delete();
				if (!tmp.renameTo(file)) {
					throw new IOException("cannot replace " + file);
				}
			}
		} catch (IOException e) {
			throw new SystemException("cannot write " + file, e);
		}
	}

	private static List<String> sorted(String[] names) {
		List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
		java.util.Collections.sort(list);
		return list;
	}

	static class NamedResource implements Resource {
		private final String name;

		NamedResource(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
