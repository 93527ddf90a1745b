package stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Amazon S3, for the AWS SDK for Java 1.11 pointed at it by an endpoint setting:
 * keeps objects (content, content type, user metadata, tags) of any bucket in memory. Serves
 * PUT/GET/HEAD/DELETE of objects, ?tagging, and the bucket listing (ListObjects), addressed
 * path-style (http://localhost:port/bucket/key) or by host (bucket.localhost). Request
 * signatures are not checked.
 */
public class S3Server {

	private static Log logger = LogFactory.getLog(S3Server.class);

	static class S3Object {
		byte[] content;
		String contentType;
		Map<String, String> metadata = new TreeMap<String, String>();
		Map<String, String> tags = new LinkedHashMap<String, String>();
		Date lastModified = new Date();
		String etag;
	}

	/** bucket -> key -> object */
	private final Map<String, TreeMap<String, S3Object>> buckets = new TreeMap<String, TreeMap<String, S3Object>>();
	private HttpServer server;
	private String url;

	/** Starts on localhost; port 0 takes a free one. Returns the endpoint URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				logger.warn("S3 stand-in: " + e, e);
				error(exchange, 500, "InternalError", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
		logger.info("S3 stand-in at " + url);
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return url;
	}

	/** the content stored under bucket/key, or null */
	public synchronized byte[] getObject(String bucket, String key) {
		Map<String, S3Object> objects = buckets.get(bucket);
		S3Object o = objects == null ? null : objects.get(key);
		return o == null ? null : o.content;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String hostName = host == null ? "" : host.replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getRawPath();
		String bucket;
		String key;
		if (hostName.endsWith(".localhost")) {
			bucket = hostName.substring(0, hostName.length() - ".localhost".length());
			key = decode(path.length() > 1 ? path.substring(1) : "");
		} else {
			String rest = path.length() > 1 ? path.substring(1) : "";
			int slash = rest.indexOf('/');
			bucket = decode(slash < 0 ? rest : rest.substring(0, slash));
			key = slash < 0 ? "" : decode(rest.substring(slash + 1));
		}
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestMethod();
		if (bucket.isEmpty()) {
			error(exchange, 400, "InvalidBucketName", "no bucket given");
		} else if (key.isEmpty()) {
			if (method.equals("GET")) {
				list(exchange, bucket, query);
			} else if (method.equals("PUT") || method.equals("HEAD")) {
				synchronized (this) {
					bucket(bucket);
				}
				send(exchange, 200, null, null);
			} else {
				// DELETE of a bucket is refused with 405 here. Amazon S3 deletes an empty bucket.
				error(exchange, 405, "MethodNotAllowed", method + " on a bucket");
			}
		} else if (query.containsKey("tagging")) {
			tagging(exchange, bucket, key, method);
		} else if (method.equals("PUT")) {
			put(exchange, bucket, key);
		} else if (method.equals("GET") || method.equals("HEAD")) {
			get(exchange, bucket, key, method.equals("HEAD"));
		} else if (method.equals("DELETE")) {
			synchronized (this) {
				bucket(bucket).remove(key);
			}
			send(exchange, 204, null, null);
		} else {
			error(exchange, 405, "MethodNotAllowed", method);
		}
	}

	/**
	 * This creates any missing bucket on lookup, so listing an unknown bucket gives an empty
	 * result and reading from one gives NoSuchKey. Amazon S3 answers 404 NoSuchBucket instead.
	 */
	private TreeMap<String, S3Object> bucket(String name) {
		TreeMap<String, S3Object> objects = buckets.get(name);
		if (objects == null) {
			objects = new TreeMap<String, S3Object>();
			buckets.put(name, objects);
		}
		return objects;
	}

	/**
	 * Content-MD5 is not checked here. Amazon S3 rejects a body that does not match it with
	 * BadDigest.
	 */
	private void put(HttpExchange exchange, String bucket, String key) throws Exception {
		S3Object o = new S3Object();
		o.content = body(exchange);
		o.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
			if (h.getKey().toLowerCase(Locale.ROOT).startsWith("x-amz-meta-")) {
				o.metadata.put(h.getKey().substring("x-amz-meta-".length()).toLowerCase(Locale.ROOT), h.getValue().get(0));
			}
		}
		String tagging = exchange.getRequestHeaders().getFirst("x-amz-tagging");
		if (tagging != null) {
			o.tags.putAll(query(tagging));
		}
		o.etag = md5(o.content);
		synchronized (this) {
			bucket(bucket).put(key, o);
		}
		exchange.getResponseHeaders().add("ETag", "\"" + o.etag + "\"");
		send(exchange, 200, null, null);
	}

	/**
	 * The Range header is ignored here, so a ranged GET returns the whole object with 200. Amazon
	 * S3 answers 206 with only the requested range.
	 */
	private void get(HttpExchange exchange, String bucket, String key, boolean headOnly) throws IOException {
		S3Object o;
		synchronized (this) {
			o = bucket(bucket).get(key);
		}
		if (o == null) {
			error(exchange, 404, "NoSuchKey", "The specified key does not exist: " + key);
			return;
		}
		exchange.getResponseHeaders().add("ETag", "\"" + o.etag + "\"");
		exchange.getResponseHeaders().add("Last-Modified", httpDate(o.lastModified));
		for (Map.Entry<String, String> m : o.metadata.entrySet()) {
			exchange.getResponseHeaders().add("x-amz-meta-" + m.getKey(), m.getValue());
		}
		if (!o.tags.isEmpty()) {
			exchange.getResponseHeaders().add("x-amz-tagging-count", String.valueOf(o.tags.size()));
		}
		String type = o.contentType == null ? "application/octet-stream" : o.contentType;
		if (headOnly) {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.getResponseHeaders().add("Content-Length", String.valueOf(o.content.length));
			exchange.sendResponseHeaders(200, -1);
		} else {
			send(exchange, 200, type, o.content);
		}
	}

	private void tagging(HttpExchange exchange, String bucket, String key, String method) throws Exception {
		S3Object o;
		synchronized (this) {
			o = bucket(bucket).get(key);
		}
		if (o == null) {
			error(exchange, 404, "NoSuchKey", "The specified key does not exist: " + key);
			return;
		}
		if (method.equals("PUT")) {
			Map<String, String> tags = new LinkedHashMap<String, String>();
			org.w3c.dom.Document doc = parse(body(exchange));
			NodeList list = doc.getElementsByTagNameNS("*", "Tag");
			for (int i = 0; i < list.getLength(); i++) {
				Element tag = (Element) list.item(i);
				tags.put(text(tag, "Key"), text(tag, "Value"));
			}
			synchronized (this) {
				o.tags = tags;
			}
			send(exchange, 200, null, null);
		} else if (method.equals("DELETE")) {
			synchronized (this) {
				o.tags = new LinkedHashMap<String, String>();
			}
			send(exchange, 204, null, null);
		} else {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<Tagging xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><TagSet>");
			synchronized (this) {
				for (Map.Entry<String, String> t : o.tags.entrySet()) {
					xml.append("<Tag><Key>").append(esc(t.getKey())).append("</Key><Value>").append(esc(t.getValue()))
							.append("</Value></Tag>");
				}
			}
			xml.append("</TagSet></Tagging>");
			send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** ListObjects (version 1): prefix, delimiter, marker, max-keys, encoding-type=url */
	private void list(HttpExchange exchange, String bucket, Map<String, String> q) throws IOException {
		String prefix = q.containsKey("prefix") ? q.get("prefix") : "";
		String delimiter = q.get("delimiter");
		String marker = q.containsKey("marker") ? q.get("marker") : "";
		// A max-keys above 1000 is honoured here. Amazon S3 returns at most 1000 keys per page.
		int maxKeys = q.containsKey("max-keys") ? Integer.parseInt(q.get("max-keys")) : 1000;
		boolean urlEncoding = "url".equals(q.get("encoding-type"));
		StringBuilder contents = new StringBuilder();
		TreeSet<String> commonPrefixes = new TreeSet<String>();
		boolean truncated = false;
		String lastKey = null;
		int count = 0;
		synchronized (this) {
			for (Map.Entry<String, S3Object> e : bucket(bucket).tailMap(marker, false).entrySet()) {
				String key = e.getKey();
				if (!key.startsWith(prefix)) {
					continue;
				}
				if (count >= maxKeys) {
					truncated = true;
					break;
				}
				int d = delimiter == null || delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
				if (d >= 0) {
					if (commonPrefixes.add(key.substring(0, d + delimiter.length()))) {
						count++;
					}
				} else {
					S3Object o = e.getValue();
					contents.append("<Contents><Key>").append(esc(encode(key, urlEncoding))).append("</Key><LastModified>")
							.append(isoDate(o.lastModified)).append("</LastModified><ETag>&quot;").append(o.etag)
							.append("&quot;</ETag><Size>").append(o.content.length)
							.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
					count++;
				}
				lastKey = key;
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
		xml.append("<Name>").append(esc(bucket)).append("</Name><Prefix>").append(esc(encode(prefix, urlEncoding)))
				.append("</Prefix><Marker>").append(esc(encode(marker, urlEncoding))).append("</Marker><MaxKeys>")
				.append(maxKeys).append("</MaxKeys>");
		if (delimiter != null) {
			xml.append("<Delimiter>").append(esc(encode(delimiter, urlEncoding))).append("</Delimiter>");
		}
		if (urlEncoding) {
			xml.append("<EncodingType>url</EncodingType>");
		}
		xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
		if (truncated && lastKey != null) {
			xml.append("<NextMarker>").append(esc(encode(lastKey, urlEncoding))).append("</NextMarker>");
		}
		xml.append(contents);
		for (String p : commonPrefixes) {
			xml.append("<CommonPrefixes><Prefix>").append(esc(encode(p, urlEncoding))).append("</Prefix></CommonPrefixes>");
		}
		xml.append("</ListBucketResult>");
		send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** the request body; the SDK's signed "aws-chunked" encoding is taken apart */
	private static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			raw.write(buf, 0, n);
		}
		String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
			return unchunk(raw.toByteArray());
		}
		return raw.toByteArray();
	}

	static byte[] unchunk(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			StringBuilder header = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0 && c != '\n') {
				if (c != '\r') {
					header.append((char) c);
				}
			}
			if (c < 0 && header.length() == 0) {
				break;
			}
			String size = header.toString().split(";")[0].trim();
			if (size.isEmpty()) {
				continue;
			}
			int length = Integer.parseInt(size, 16);
			if (length == 0) {
				break;
			}
			byte[] chunk = new byte[length];
			int read = in.read(chunk, 0, length);
			out.write(chunk, 0, Math.max(0, read));
			in.read();
			in.read();
		}
		return out.toByteArray();
	}

	static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}

	private static String encode(String s, boolean urlEncoding) throws UnsupportedEncodingException {
		return urlEncoding ? URLEncoder.encode(s, "UTF-8") : s;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String httpDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	private static String isoDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	static org.w3c.dom.Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String text(Element parent, String name) {
		NodeList l = parent.getElementsByTagNameNS("*", name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().add("Content-Type", contentType);
		}
		exchange.getResponseHeaders().add("x-amz-request-id", Long.toHexString(System.nanoTime()));
		if (body == null || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + esc(message)
				+ "</Message><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId></Error>";
		send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the stand-in: S3Server [port]. */
	public static void main(String[] args) throws Exception {
		System.out.println(new S3Server().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}
}
