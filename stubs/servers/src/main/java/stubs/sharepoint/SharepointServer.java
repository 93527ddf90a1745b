/*
 * Keeps the library only in memory for the life of one instance, so folders, files and ids start
 * afresh with every start, unlike a SharePoint site, which keeps its lists in its content
 * database.
 */
package stubs.sharepoint;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a SharePoint 2007/2010 site: serves Lists.asmx and Copy.asmx (SOAP 1.1) below
 * http://localhost:port/_vti_bin and keeps the folders and files of one document library in memory.
 * Rows are answered as rs:data/z:row elements with ows_* attributes, as SharePoint does. With a user
 * set, every request must carry it by HTTP basic authentication.
 */
public class SharepointServer {

	static final String ROWSET_NS = "urn:schemas-microsoft-com:rowset";
	static final String ROW_NS = "#RowsetSchema";

	private static Log logger = LogFactory.getLog(SharepointServer.class);

	/** One folder or file of the library. */
	static class Item {
		long id;
		String path;
		boolean folder;
		byte[] content;
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Date modified = new Date();
		String editor;
		int major = 1;
		int minor = 0;
		String comment;
		String checkedOutBy;
		String uniqueId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";

		String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		String parent() {
			return parentOf(path);
		}
	}

	/** The signed-in user of the request. */
	static String user(WebServiceContext context) {
		if (context.getUserPrincipal() instanceof HttpPrincipal) {
			return ((HttpPrincipal) context.getUserPrincipal()).getUsername();
		}
		return context.getUserPrincipal() != null ? context.getUserPrincipal().getName() : "System Account";
	}

	static String parentOf(String path) {
		return path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/'));
	}

	private final String list;
	private final String username;
	private final String password;
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private long lastId = 0;
	private HttpServer server;
	private String url;

	public SharepointServer(String list, String username, String password) {
		this.list = list;
		this.username = username;
		this.password = password;
	}

	/** Starts both services on localhost; port 0 takes a free one. */
	public String start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		publish("/_vti_bin/Lists.asmx", new ListsEndpoint(this));
		publish("/_vti_bin/Copy.asmx", new CopyEndpoint(this));
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
		logger.info("SharePoint stand-in for list " + list + " at " + url);
		return url;
	}

	private void publish(String path, Object implementor) {
		HttpContext context = server.createContext(path);
		if (username != null) {
			context.setAuthenticator(new BasicAuthenticator("SharePoint") {
				@Override
				public boolean checkCredentials(String user, String pw) {
					return username.equals(user) && password != null && password.equals(pw);
				}
			});
		}
		Endpoint.create(implementor).publish(context);
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return url;
	}

	boolean isList(String listName) {
		return list.equalsIgnoreCase(listName);
	}

	/** The library-relative path of a full URL (url/list/path), or null when it lies outside. */
	String relativePath(String fileUrl) {
		String prefix = url + "/" + list + "/";
		if (fileUrl == null || !fileUrl.startsWith(prefix)) {
			return null;
		}
		return fileUrl.substring(prefix.length()).replaceAll("/+", "/").replaceAll("^/|/$", "");
	}

	synchronized Item find(String path) {
		return path == null ? null : items.get(path.toLowerCase());
	}

	synchronized Item findById(long id) {
		for (Item item : items.values()) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	/** Whether the path is the library root or an existing folder. */
	synchronized boolean isFolder(String path) {
		Item item = find(path);
		return "".equals(path) || (item != null && item.folder);
	}

	synchronized Item add(String path, boolean folder, String editor) {
		Item item = new Item();
		item.id = ++lastId;
		item.path = path;
		item.folder = folder;
		item.editor = editor;
		items.put(path.toLowerCase(), item);
		return item;
	}

	/** Removes the item and, for a folder, everything below it. */
	synchronized void remove(Item item) {
		items.values().removeIf(one -> one == item || one.path.toLowerCase().startsWith(item.path.toLowerCase() + "/"));
	}

	synchronized List<Item> children(String folder, int limit) {
		List<Item> res = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (item.parent().equalsIgnoreCase(folder) && res.size() < limit) {
				res.add(item);
			}
		}
		return res;
	}

	/** A z:row element with the ows_* attributes of the item. */
	Element row(Document doc, Item item) {
		String id = item.id + ";#";
		Element row = doc.createElementNS(ROW_NS, "z:row");
		row.setAttribute("ows_ID", String.valueOf(item.id));
		row.setAttribute("ows_FileLeafRef", id + item.name());
		row.setAttribute("ows_LinkFilename", item.name());
		row.setAttribute("ows_FileRef", id + list + "/" + item.path);
		row.setAttribute("ows_FSObjType", id + (item.folder ? "1" : "0"));
		row.setAttribute("ows_UniqueId", id + item.uniqueId);
		row.setAttribute("ows_Modified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(item.modified));
		// In this stub the lookup id before ;# is always 1, whereas SharePoint puts the editor's
		// own id from the site's user list there.
		row.setAttribute("ows_Editor", "1;#" + item.editor);
		row.setAttribute("ows__UIVersionString", item.major + "." + item.minor);
		if (item.comment != null) {
			row.setAttribute("ows__CheckinComment", id + item.comment);
		}
		if (!item.folder) {
			row.setAttribute("ows_FileSizeDisplay", String.valueOf(item.content.length));
			if (item.name().contains(".")) {
				row.setAttribute("ows_DocIcon", item.name().substring(item.name().lastIndexOf('.') + 1));
			}
		}
		for (Map.Entry<String, String> field : item.fields.entrySet()) {
			row.setAttribute("ows_" + field.getKey(), field.getValue());
		}
		return row;
	}

	static Document newDocument() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first element named name among the given content and its descendants. */
	static Element findElement(List<Object> content, String name) {
		for (Object one : content) {
			if (one instanceof Element) {
				Element element = (Element) one;
				if (name.equals(element.getLocalName()) || name.equals(element.getNodeName())) {
					return element;
				}
				NodeList nodes = element.getElementsByTagNameNS("*", name);
				if (nodes.getLength() == 0) {
					nodes = element.getElementsByTagName(name);
				}
				if (nodes.getLength() > 0) {
					return (Element) nodes.item(0);
				}
			}
		}
		return null;
	}

	static List<Element> childElements(Element parent, String name) {
		List<Element> res = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name.equals(node.getLocalName()) || name.equals(node.getNodeName()))) {
				res.add((Element) node);
			}
		}
		return res;
	}

	/** Runs the stand-in: SharepointServer [port [list [username password]]]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String list = args.length > 1 ? args[1] : "Documents";
		SharepointServer server = new SharepointServer(list, args.length > 3 ? args[2] : null, args.length > 3 ? args[3]
				: null);
		System.out.println(server.start(port));
	}
}
