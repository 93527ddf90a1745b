package com.solsarel.bpm.actionhandler;

import com.solsarel.blog.beans.BlogManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * 
 *         Creates a HttpConnection to a
 *         localhost or external address to send a message via given parameters
 *         (via POST or GET) to the mentioned URL.
 * 
 *         </br> </br> possible parameter are: </br> HTTP_HOSTNAME (default
 *         http://localhost:8080/loom-portal/dummy/form2.yitdummy) </br>
 *         POST_PARAMETER / GET_PARAMETER
 *         (Separate multiple parameter by using 'NEXTPARAMETER') </br>
 *         METHOD ( either GET or POST ) </br> LOGRESPONSE (Set TRUE to show response of HTTP Server) </br>
 * 
 * 
 */

@SuppressWarnings("serial")
@Deprecated
public class HTTPRequestHandler implements ActionHandler {
    /**
     * Public fields are set by name from the process definition, so the field names are the
     * configuration keys and must not be renamed.
     */
    protected static Log logger = LogFactory.getLog(HTTPRequestHandler.class);

    // Setting default parameter for testing
    public String HTTP_HOSTNAME = "http://localhost:8080/loom-portal/dummy/form2.yitdummy";
    public String POST_PARAMETER;
    public String GET_PARAMETER;
    public String METHOD = "POST";
    public boolean LOGRESPONSE = true;
    public boolean LOGREQUEST = true;
    public boolean ADDBLOGARTICLE = false; // Parameter determins if the HTTP
                                           // (POST) response should be added to
                                           // a blog
    public String HTTPRESPONSESTART; // Name of variable to store response in,
                                     // will be suffixed with node name

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext
     * )
     */
    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        logger.warn("HTTPRequestHandler is deprecated - please migrate to HttpRestHandler");
        ProcessInstance pi = executionContext.getProcessInstance();

        try {
            // An empty or null POST_PARAMETER always switches the handler to GET, and the change
            // sticks on the field, so later runs of the same instance stay on GET.
            if (StringUtils.isEmpty(POST_PARAMETER)) {
                METHOD = "GET";
            }
            String data = "";
            if ("POST".equals(METHOD)) {
                // Parameters are configured with the literal separator NEXTPARAMETER, which
                // becomes '&'. A null parameter string stays null here.
                data = StringUtils.replace(POST_PARAMETER, "NEXTPARAMETER", "&");
            } else {
                data = StringUtils.replace(GET_PARAMETER, "NEXTPARAMETER", "&");
            }

            // nach constant-placeholder durchsuchen/ersetzen
            Map<String, String> map = VariablesHelper.fillVariablesMap(pi);
            // Placeholders are resolved after the separators are joined, so values put in from
            // variables are neither split nor encoded.
            data = VariablesHelper.replaceVariablesFromProperties(data, pi.getContextInstance(), map);

            URLConnection conn;
            if ("POST".equals(METHOD)) {
                URL url = new URL(HTTP_HOSTNAME);
                conn = url.openConnection();
                // The body has to be written before connect() and getInputStream(). Writing the
                // output stream is what turns the request into a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();

            } else {
                // The query string is appended raw, so every value in GET_PARAMETER must already
                // be URL-safe.
                URL url = new URL(HTTP_HOSTNAME + "?" + data);
                conn = url.openConnection();
                conn.setDoOutput(true);
            }

            // Get the response

            conn.connect();
            // getInputStream() throws IOException on an HTTP error status. That case is only
            // logged below and the process goes on.
            InputStream inputStream = conn.getInputStream();
            if (this.LOGREQUEST) {


                logger.info("Message " + data + "send to: " + HTTP_HOSTNAME);
            }
            // The response is only read when it is needed for logging, for a blog article or for
            // the HTTPRESPONSESTART variable.
            if (this.LOGRESPONSE || this.ADDBLOGARTICLE || StringUtils.isNotBlank(this.HTTPRESPONSESTART)) {

                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                String response = "";

                while ((line = rd.readLine()) != null) {
                    response += line + "\n";

                }
                if (this.LOGRESPONSE) {
                    logger.info(response);
                }

                rd.close();

                if (this.ADDBLOGARTICLE) {
                    // The engine, not the container, makes this handler, so the bean is looked up.
                    BlogManager blogManager = JNDIHelper.getJNDIObject(BlogManager.class, JNDIHelper.getJNDIContext(executionContext));
                    blogManager.createBlogArticle(pi.getParentFolder().getId(), response);

                }

                if (StringUtils.isNotBlank(this.HTTPRESPONSESTART)) {
                    // The variable name is the prefix plus the current node name. For example,
                    // prefix "resp" on node "send" stores the response in "respsend".
                    executionContext.getContextInstance().setVariable(HTTPRESPONSESTART + executionContext.getNodeInstance().getName(), response);
                }

            }

        } catch (MalformedURLException e) {
            // Connection failures are logged at info level and swallowed, so the process always
            // continues past this handler.
            logger.info("Fehler beim Verbindungsaufbau", e);
        } catch (IOException e) {
            logger.info("Fehler beim Verbindungsaufbau", e);
        }

    }

}
