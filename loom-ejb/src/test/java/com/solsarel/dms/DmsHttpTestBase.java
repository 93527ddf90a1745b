package com.solsarel.dms;

import com.solsarel.bpm.BpmJobsTestBase;
import com.solsarel.dms.beans.impl.DMSManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * The requests DMSManagerImpl.do* get from the web module: a multipart upload as the upload servlet
 * leaves it (files and fields in request attributes), and a response whose body and errors are kept.
 */
public abstract class DmsHttpTestBase extends BpmJobsTestBase {

	protected static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:100.0) Gecko/20100101 Firefox/100.0";

	/**
	 * the upload of one file onto the entity, with the other attributes given as name, value pairs; the file is
	 * kept on disk, as the portal's upload servlet keeps it (document-size-treshold=0)
	 */
	protected static HttpServletRequest upload(String strFileNameGot, byte[] contentGot, String... attributesGot) throws Exception {
		FileItem file = new DiskFileItemFactory(0, null).createItem("file", "application/octet-stream", false, strFileNameGot);
		try (OutputStream out = file.getOutputStream()) {
			out.write(contentGot);
		}
		List<FileItem> files = new ArrayList<FileItem>();
		files.add(file);
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(DMSManagerImpl.strIS_MULTIPART_CONTENT, Boolean.TRUE);
		attributes.put(DMSManagerImpl.strFILE_UPLOAD_LIST, files);
		for (int i = 0; i < attributesGot.length; i += 2) {
			attributes.put(attributesGot[i], attributesGot[i + 1]);
		}
		return request(attributes, new HashMap<String, String>());
	}

	/** a GET with the given parameters, name, value pairs */
	protected static HttpServletRequest get(String... parametersGot) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < parametersGot.length; i += 2) {
			parameters.put(parametersGot[i], parametersGot[i + 1]);
		}
		return request(new HashMap<String, Object>(), parameters);
	}

	private static HttpServletRequest request(Map<String, Object> attributesGot, Map<String, String> parametersGot) {
		return (HttpServletRequest) Proxy.newProxyInstance(DmsHttpTestBase.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute":
						return attributesGot.get(args[0]);
					case "getParameter":
						return parametersGot.get(args[0]);
					case "getHeader":
						return "User-Agent".equalsIgnoreCase((String) args[0]) ? BROWSER : null;
					default:
						return null;
					}
				});
	}

	/** a response: its text in text, its bytes in body, an error as "code message" in text */
	public static class Response {
		public final StringWriter text = new StringWriter();
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
		public final HttpServletResponse servlet = (HttpServletResponse) Proxy.newProxyInstance(DmsHttpTestBase.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getWriter":
						return new PrintWriter(text, true);
					case "getOutputStream":
						return new ServletOutputStream() {
							public void write(int b) {
								body.write(b);
							}

							public boolean isReady() {
								return true;
							}

							public void setWriteListener(WriteListener listener) {
							}
						};
					case "sendError":
						text.write(args[0] + " " + (args.length > 1 ? args[1] : ""));
						return null;
					case "isCommitted":
					case "containsHeader":
						return false;
					default:
						return null;
					}
				});
	}
}
