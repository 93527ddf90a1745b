/*
 * Answers a health check by running six probes at once: host identity, JVM start time, software
 * version, instance environment, configured web service pings and a database query. Every probe
 * writes into one shared AliveCheckResponse, and the whole run is bounded by TIME_OUT in
 * milliseconds. Whatever has been filled in by then is printed, so a slow or failing probe leaves
 * that field at its default. The client gets either key=value lines read back through the bean
 * getters or, with op=css, only a status code. The overall status is derived when read: a database
 * failure gives ERROR, and otherwise any failed web service gives WARNING.
 */
package com.solsarel.servlets;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.Tupel;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ejb.EJB;
import javax.naming.Context;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

@WebServlet(urlPatterns = { "/AliveCheckServlet.do" })
public class AliveCheckServlet extends HttpServlet {
    
	private static final long serialVersionUID = -3919348306539808224L;
	private static final Log LOGGER = LogFactory.getLog(AliveCheckServlet.class);
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
	private final static Runtime JAVA_RUNTIME = Runtime.getRuntime();
	private final static String  DB_NAME = "java:/doorisPortalDB";
	private final static TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	// One budget in milliseconds, used for the outer wait, for invokeAll and for each HTTP client
	// timeout.
	private final static long TIME_OUT = 1900;

    public static enum Bool{
        TRUE,FALSE; 
         
        public static Bool get(boolean bool){
            if(bool){
                return Bool.TRUE;    
            }else{
                return Bool.FALSE;
            }
        }
    }

    public static enum Status{
        OK,
        WARNING,
        ERROR
    }
    
	public static class WebServices{
		private java.util.List<Tupel<String, Bool>> webServices = new java.util.ArrayList<Tupel<String, Bool>>() ;
	
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for ( Tupel<String, Bool> ws : webServices ){
				result.append(ws.getFirstElement() + "=" + ws.getSecondElement() + "\n" );
			}
			return result.toString();
		}
	
		/**
		 * Returns FALSE as soon as any entry is FALSE. An empty list yields TRUE, so having no web
		 * services configured never causes a WARNING.
		 */
		public Bool getStatus(){
			for( Tupel<String, Bool> ws : webServices ){
				if( ws.getSecondElement().equals(Bool.FALSE) )
					return Bool.FALSE;
			}
			return Bool.TRUE;
		}
	
		public java.util.List<Tupel<String, Bool>> getWebServices() {
			return webServices;
		}
	
		public void setWebServices(java.util.List<Tupel<String, Bool>> webServices) {
			this.webServices = webServices;
		}
	}
    
    // A mutable result that the probe tasks fill concurrently. Fields keep their defaults when a
    // probe fails or runs out of time; database1, for example, stays FALSE unless the database
    // probe succeeds.
    public static class AliveCheckResponse {
    	
    	private Status status = Status.OK;
        private Long   duration = null;
        private Date   time = null;
        private String hostname = "<not applicable>";
        private String hostaddress = "<not applicable>";
        private String instance = "Property not found.";
        private Date   startup = null;
        private Long   mem_free = null;
        private Long   mem_total = null;
        private String swversion = "";
        private Bool   database1 = Bool.FALSE;
        private WebServices webservices = new WebServices( );

        /**
         * At first duration holds the construction instant in milliseconds, and getDuration turns
         * it into elapsed time when read.
         */
        public AliveCheckResponse() throws UnknownHostException {
            this.time = new Date();
            this.duration = time.getTime();
            this.mem_free = JAVA_RUNTIME.freeMemory();
            this.mem_total = JAVA_RUNTIME.totalMemory();
        }
        
        @Override
        public String toString(){
            StringBuilder result = new StringBuilder();
            Field[] fields = this.getClass().getDeclaredFields();
            for ( Field field : fields ){
            	try {
            		String value = BeanUtils.getProperty( this, field.getName() );
            		if ( field.getName().equals("webservices") ){
            			result.append(value + "\n" );
            		}
            		else{
            			result.append(field.getName()+"="+value+"\n" );
            		}
        		} catch (IllegalAccessException e) {
        			LOGGER.error( e );
        		} catch (InvocationTargetException e) {
        			LOGGER.error( e );
        		}
        		catch (NoSuchMethodException e) {
        			LOGGER.error( e );
        		}
            }

            return result.toString();
        }

        /**
         * Recomputes and stores the status on every read. A database failure gives ERROR and wins
         * over a failed web service, which gives WARNING. When neither check fails, the stored
         * value (OK by default) is returned unchanged.
         */
        public Status getStatus() {
            if( database1.equals(Bool.FALSE) ){
            	this.status = Status.ERROR;
            }
            else if( this.webservices.getStatus().equals(Bool.FALSE) ){
            	this.status = Status.WARNING;
            }
        	return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        /**
         * For example, constructed at 1000 ms and read at 1350 ms gives 350, so each read reports
         * a later figure.
         */
        public long getDuration() {
            return new Date().getTime() - duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getTime() {
            return FORMATTER.format(time);
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getHostaddress() {
            return hostaddress;
        }

        public void setHostaddress(String hostaddress) {
            this.hostaddress = hostaddress;
        }

        public String getInstance() {
            return instance;
        }

        public void setInstance(String instance) {
            this.instance = instance;
        }

        public String getStartup() {
            return FORMATTER.format(startup);
        }

        public void setStartup(Date startup) {
            this.startup = startup;
        }

        public long getMem_total() {
            return mem_total;
        }
        
        public void setMem_total(long total_mem) {
            this.mem_total = total_mem;
        }

        public long getMem_free() {
            return mem_free;
        }

        public void setMem_free(long free_mem) {
            this.mem_free = free_mem;
        }

        public String getSwversion() {
            return swversion;
        }

        public void setSwversion(String swversion) {
            this.swversion = swversion;
        }

        public Bool getDatabase1() {
            return database1;
        }

        public void setDatabase1(Bool database1) {
            this.database1 = database1;
        }

		public WebServices getWebservices() {
			return webservices;
		}

		public void setWebservices( WebServices webservices) {
			this.webservices = webservices;
		}
    }
    
    @EJB
    private IdentityManager identityManager;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doSuspiciousGet(request, response);
    }

    public void doSuspiciousGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		AliveCheckResponse aliveCheckResponse = new AliveCheckResponse();
		// The single-thread root executor lets the whole probe run be awaited with one timeout.
		// The child pool has one thread per available processor, so on machines with fewer than
		// six cores some probes wait in its queue.
		ExecutorService rootExecutor = Executors.newSingleThreadExecutor();
		final ExecutorService childExecutor = Executors.newFixedThreadPool(JAVA_RUNTIME.availableProcessors());

		// The outer get starts counting before the root task's invokeAll does, so it usually
		// expires first. The TimeoutException is logged, and the finally block still prints
		// whatever the probes have written by then.
		try {
			// root task that runs all check tasks in parallel with a timeout
			Callable<Void> root = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The collected tasks go to invokeAll with the same timeout, which cancels any
					// still running at the deadline. An exception thrown inside a task stays in
					// its Future, and these Futures are never read, so a failing probe only leaves
					// its defaults.
					List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();

					// create each task item to run cocurrently

					// 1- get hostname, and ip address
					tasks.add(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							InetAddress localhost = InetAddress.getLocalHost();
							aliveCheckResponse.setHostaddress(localhost.getHostAddress());
							aliveCheckResponse.setHostname(localhost.getHostName());
							return null;
						}
					});

					// 2 - get startup
					tasks.add(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// The start time is the current time minus JVM uptime; for example,
							// now at 10,000 ms with an uptime of 4,000 ms gives 6,000.
							aliveCheckResponse.setStartup(new Date(System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getUptime()));
							return null;
						}
					});

					// 3- get software version
					tasks.add(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							aliveCheckResponse.setSwversion(DefaultConfiguration.getPropertyValue("version"));
							return null;
						}
					});

					// 4- get instance
					tasks.add(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Relies on the injected identityManager; if any call in this chain
							// fails, instance keeps "Property not found.".
							aliveCheckResponse.setInstance( identityManager.getSuperClient().getClientProfile().getEnvironment() );
							return null;
						}
					});

					// 5- ping webservice
					tasks.add(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Reads webservice1_url, webservice2_url and so on until the first
							// missing number, so a gap ends the scan: with entries 1, 2 and 4,
							// only two are pinged. Each entry is added as FALSE before its ping,
							// so a ping cut off by the timeout still shows as failed. The pings
							// run one after another inside this single task.
							Properties properties = DefaultConfiguration.getProperties("alivecheck.properties");
							String url = null;
							int count = 1;
							while ( (url = properties.getProperty("webservice"+count+"_url")) != null ){
								String user = properties.getProperty("webservice"+count+"_user");
								String pass = properties.getProperty("webservice"+count+"_pass");
								final Tupel<String, Bool> status = new Tupel<>("webservice"+count,Bool.FALSE);
								aliveCheckResponse.getWebservices().getWebServices().add(status);
								pingWebservice(url, user, pass, status);
								count++;
							}
							return null;
						}
					});

					// 6- database
					tasks.add(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Obtain our environment naming context
							Context ctx = JNDIHelper.getJNDIContext(request);
							// get db connection
							DataSource ds = (DataSource) ctx.lookup(DB_NAME);
							Connection connection = ds.getConnection();
							// The finally block closes the connection even if the metadata call or
							// the query throws.
							try {
								// get query
								String productName = connection.getMetaData().getDatabaseProductName();
								String query = null;
								// SQL Server accepts SELECT without FROM, and every other product
								// gets the DUAL form.
								switch (productName) {
								case "Microsoft SQL Server":
									query = "SELECT 1;";
									break;
								default:
									query = "SELECT 1 FROM DUAL";
								}
								boolean result;
								try (Statement statement = connection.createStatement()) {
									// Statement.execute returns true when the first result is a
									// result set, and Bool.get turns that into TRUE.
									result = statement.execute(query);
								}
								// send the result
								aliveCheckResponse.setDatabase1(Bool.get(result));
							} finally {
								// close connection
								connection.close();
							}
							return null;
						}
					});

					// run all tasks from here
					childExecutor.invokeAll(tasks, TIME_OUT, TIME_UNIT);
					return null;
				}
			};
			// run the root task and wait for it at most TIME_OUT
			rootExecutor.submit(root).get(TIME_OUT, TIME_UNIT);
		}
		catch (CancellationException e) {
			LOGGER.error(e);
		}
		catch (InterruptedException e) {
			LOGGER.error(e);
		}
		catch (ExecutionException e) {
			LOGGER.error(e);
		}
		catch (TimeoutException e) {
			LOGGER.error(e);
		}
		finally {
			// send the response from here
			printResponse(request, response, aliveCheckResponse);
			// shutdown does not interrupt running tasks, so threads still busy finish their
			// current probe before ending. It runs only after the response has been printed.
			childExecutor.shutdown();
			rootExecutor.shutdown();
		}
	}

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request,response);
    }

    public void printResponse(HttpServletRequest request, HttpServletResponse response, AliveCheckResponse aliveCheckResponse) throws IOException {
        String details = request.getParameter("printDetails");
        // Dumps system properties to the server's standard output, not into the response.
        if("true".equalsIgnoreCase(details))
        {
            System.getProperties().list(System.out);
        }
        
        
        response.setContentType("text/plain;charset="+Charsets.UTF_8);
        String operation = request.getParameter("op");
        String reload = request.getParameter("reload");

		// The probe results were gathered before this reload, so it only affects later requests.
		if(reload !=null && reload.equals("true"))
		{
		    DefaultConfiguration.reloadProperties();
		}
                
        // op=css sends a status code and no body: 503 when getStatus is ERROR, otherwise 200, so
        // WARNING still counts as reachable.
        if( operation != null && operation.equals("css") ){
            response.setStatus( aliveCheckResponse.getStatus().equals(Status.ERROR) ? HttpServletResponse.SC_SERVICE_UNAVAILABLE : HttpServletResponse.SC_OK );
        }
        else{
            PrintWriter writer = response.getWriter();

            writer.print(aliveCheckResponse.toString());

            writer.flush();
        }
    }
    
    /**
	 * Sends a GET request to the url and sets the status to TRUE if it answers with 200.
	 */
    public void pingWebservice(String url, final String user, final String pass, final Tupel<String, Bool> status){
        // Each ping builds and closes its own client, configured only by the interceptor and
        // timeouts below.
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        httpClientBuilder.addInterceptorLast(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {

                // The Basic header is added only when both user and password are non-blank;
                // otherwise the request goes out without credentials.
                if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(pass)) {
                    request.addHeader("Authorization", BasicScheme.authenticate(new UsernamePasswordCredentials(user, pass), "UTF-8"));
                }
            }
        });
        httpClientBuilder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout((int) TIME_OUT).setConnectionRequestTimeout((int) TIME_OUT).setSocketTimeout((int) TIME_OUT).build());
        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
			httpClient.execute(new HttpGet(url), new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					// Only an exact 200 sets TRUE. Redirects, other 2xx codes and errors leave
					// FALSE, as do the connection failures caught below, which are only logged.
					if( response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK ){
                        status.setSecondElement(Bool.TRUE);
                    }
					return null;
				}
			});
		} catch (ClientProtocolException e) {
			LOGGER.error(e);
		} catch (IOException e) {
			LOGGER.error(e);
		}
    }

}
