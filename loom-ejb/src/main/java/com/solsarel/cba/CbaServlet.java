/*
 * Turns a GET query string or a custom POST body into a key/value table and dispatches on its
 * "fct_id" entry to the CBA form provider. The provider's text is written back as UTF-8 HTML. exec
 * is the shared path, and every branch except file download ends by printing html. Any exception
 * becomes a reply of "####" followed by the message.
 */
package com.solsarel.cba;

import com.solsarel.cba.providers.CbaFormProvider;
import com.solsarel.identity.beans.IdentityManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.ejb.EJB;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUploadException;

import saastec.saastecweb.SaaSTecException;

public class CbaServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String ENCODING = "UTF-8";
	@EJB
	private IdentityManager identityManager;
	
  protected void doGet (HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
	  // A null or empty query string yields an empty table, so exec writes an empty reply.
	  Hashtable<String, String> hash = params(request.getQueryString());
	  exec(request, response, hash);
  }
   
  protected void doPost (HttpServletRequest request,HttpServletResponse response) throws IOException {
	  String html = "";
		try {
			String content_type = request.getContentType();
			// Multipart requests return at once with an empty response body.
			if (content_type != null && content_type.toLowerCase().indexOf("multipart/form-data") >= 0) {
				return;
			}
			Hashtable<String, String> hash = new Hashtable <String, String> ();
			BufferedReader reader = request.getReader();
			String line = reader.readLine();
			if (line == null) {
				line = "";
			} else if (line.length() <= 4) { 
				line = "";
			} else {
				// Only the first body line is read, shaped like {'a':'1','b':'2'}. Two characters
				// are cut from each end, leaving a':'1','b':'2. That text splits on ',' into
				// pairs, and each pair splits on ':' into key a, value 1. Lines of four characters
				// or fewer, empty keys and empty values are ignored, and nothing is URL-decoded.
				line = line.substring(2, line.length() - 2);
				String[] pars = line.split("','");
				for (String par : pars) {
					int inx = par.indexOf("\':\'");
					if (inx >= 0) {
						String key = par.substring(0, inx);
						String val = par.substring(inx + 3);
						if (key != null && key.length() > 0 && val != null && val.length() > 0) {
							hash.put(key, val);
						}
					}
				}
			}
			exec(request, response, hash);
			return;
		} catch (Exception e) {
			String msg=e.getMessage();
			if (msg==null || msg.length()==0) msg="unknown error";
			html="####" + msg ;
		}
		response.setContentType("text/html");
		response.setCharacterEncoding(ENCODING);
		PrintWriter writer =response.getWriter();
		writer.print(html);
		writer.close();
  }

  protected void exec (HttpServletRequest request,HttpServletResponse response,Hashtable<String, String> hash) throws ServletException, IOException {
	HttpSession session = request.getSession(true);
	// The configured provider must be a CbaFormProvider, and this cast sits outside the try. A
	// null provider surfaces as a "####" reply once a branch calls it.
	CbaFormProvider provider = (CbaFormProvider) CbaFormProvider.getInstance();
	String fct_id="",html = "";
	try {
		fct_id=hash.get("fct_id");
		if (fct_id==null) {
			html="";
		} else if (fct_id.compareTo("connect")==0){
			// connect uses fixed parameters and the servlet session id, while the other provider
			// branches take session_id from the request.
			html=provider.execute("",0,0,0,"connect","filename=SaaSTec-Tim&locale=1031&comp_recid=0&user_recid=100","",session.getId());
		} else if (fct_id.compareTo("callCBA")==0){
			html=provider.connectCBA(session.getId(), hash.get("table"), hash.get("attributes"), hash.get("filter"), hash.get("sort"), this.identityManager.getCurrentUser());
		} else if (fct_id.compareTo("exec-download")==0){
			//download dateien direkt auf url ohne popup
			String path =hash.get("download-file");
			download(response, path);
			// Returns without printing html, so the file bytes form the whole response.
			return;			
		} else if (fct_id.compareTo("exec-tree")==0){
			String res=provider.execute(hash.get("session_id"),0,0,0,"exec-tree","","",hash.get("id"));
			// Entity references are decoded with &amp; last, so &amp;lt; becomes &lt;, not <. The
			// first carriage-return-separated segment starting with '<' becomes the reply, or the
			// reply stays empty if there is none.
			res=res.replace("&#34;", "\"").replace("&#39;", "\'").replace("&gt;", ">").replace("&lt;", "<").replace("&#008;", "\t").replace("&#010;", "\n").replace("&#013;", "\r").replace("&amp;", "&");
			for (String part: res.split("\r")) {
				if (part.startsWith("<")) {
					html=part;
					break;
				}
			}
		} else {
			// The three ids must be present integers, with 'x' replaced by a minus sign, so x5
			// parses as -5. A missing id or a non-number throws and yields a "####" reply.
			html = provider.execute(
				hash.get("session_id"), 
				Integer.parseInt(hash.get("interf_recid").replace("x", "-")), 
				Integer.parseInt(hash.get("recid").replace("x", "-")), 
				Integer.parseInt(hash.get("data_recid").replace("x", "-")), 
				hash.get("fct_id"), 
				hash.get("parameter"),
				hash.get("flag"),
				hash.get("ctrl_id")
		    );
		}
	} catch (Exception e) {
		String msg=e.getMessage();
		if (msg==null || msg.length()==0) msg="unknown error";
		html="####" + msg;
	}
	response.setContentType("text/html");
	response.setCharacterEncoding(ENCODING);
	PrintWriter writer =response.getWriter();
	writer.print(html);
	writer.close();
  }

  protected void download (HttpServletResponse response, String path) throws IOException {
	File fi=new File(path);
	// A missing file returns with nothing written.
	if (!fi.exists()) return;
	int length=0;
	ServletOutputStream outStream = response.getOutputStream();
	ServletContext context= getServletConfig().getServletContext();
	// The MIME type comes from the container's mapping of the file name, with a generic binary
	// type as the fallback.
	String mimetype= context.getMimeType(path );
	if (mimetype == null) mimetype= "application/octet-stream";
	response.setContentType(mimetype);
	response.setContentLength((int)fi.length());
	response.setHeader("Content-Disposition","attachment; filename="+fi.getName());
	byte[] byteBuffer = new byte[5000];
	DataInputStream in = new DataInputStream(new FileInputStream(fi));
	while ((in != null) && ((length = in.read(byteBuffer)) != -1)){
		outStream.write(byteBuffer,0,length);
	}
	in.close();
	outStream.close();
  }

  protected String upload (HttpServletRequest request) throws FileUploadException, SaaSTecException, IOException {
	  return null;
}

  protected Hashtable <String, String> params(String parameter) {
	Hashtable <String, String> hash = new Hashtable <String, String> ();
	if (parameter != null && parameter.length() > 0) {
		String[] pars = parameter.split("&");
		for (String par : pars) {
			// Splits on the first '=', so values may contain '='. Pairs without '=' or with an
			// empty decoded value are dropped, and a repeated key keeps its last value.
			int inx = par.indexOf("=");
			if (inx >= 0) {
				String key = par.substring(0, inx);
				String val = par.substring(inx + 1);
				try {
					// Only an unsupported charset is caught, which keeps the raw value. A
					// malformed %-escape throws IllegalArgumentException out of doGet, before
					// exec's handler applies.
					val = URLDecoder.decode(val, ENCODING);
				} catch (UnsupportedEncodingException e) {
				}
				if (val.length() != 0) {
					hash.put(key, val);
				}
			}
		}
	}
	return hash;
  }

}
