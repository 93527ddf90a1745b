/*
 * Maintains one process-wide trust store file and adds server certificates to it, either from an
 * uploaded certificate or from the chain a server presents during a failed TLS handshake.
 * initializeGenericTrustStore resolves the store path and password from the javax.net.ssl system
 * properties, filling them in when empty. It then creates or loads the file and caches the
 * KeyStore in a static field that the other methods reuse. checkSSLHandshake opens a TLS socket
 * using a trust manager built from that store and wrapped to record the server chain; a returned
 * wrapper signals failure. checkOrFetchCertificateForDomain then stores the first certificate of
 * that chain under the host name and retries, and addCertificateToTrustStore writes the whole
 * store back to the same path after each addition.
 */
package com.solsarel.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;

public class KeyAndTrustStoreHelper {

    /**
     * Password used to load and save the store; initializeGenericTrustStore replaces it with the
     * javax.net.ssl.trustStorePassword value, so later saves use the same password the file was
     * loaded with.
     */
    static String genericTrustStorePassword     = "changeit";
    /**
     * Relative file name used only when no trust store property is set; it is prefixed with the
     * JBoss config directory when that property exists.
     */
    static String genericTrustStorePathAndName  = "generic.truststore.jks";
    /**
     * Resolved file path, set only during the first initializeGenericTrustStore call;
     * addCertificateToTrustStore writes to it, which works because that method initializes the
     * store first.
     */
    static String trustStorePath;
    /**
     * Null means not yet initialized; once set, the path and password properties are not read
     * again.
     */
    static KeyStore genericTrustStore = null;
    
    /**
     * Checks (and fetches) the certificates of the domains given as arguments, by default of the
     * domains below; the port is the system property truststore.check.port (443).
     */
    public static void main(String[] args) throws Exception {
        // Entries may be bare host names, IP addresses or http(s) URLs; an entry that cannot be
        // parsed as a URI only produces a printed stack trace.
        for (String domain : args.length > 0 ? args : new String[] { "portal.vendor.example", "google.de",
                "https://vendor-site.example/app/(asdasd", "203.0.113.10", "https://gateway.customer.example/translation-text/v1" }) {
            checkOrFetchCertificateForDomain(domain, true);
        }
    }

    
    /**
     * Without an uploaded certificate it falls back to fetching from the server. With one, the
     * certificate is stored under the domain string exactly as given, not reduced to a host, and
     * the handshake is only rechecked, never fetched. Errors are printed, and the domain is
     * returned unchanged in every case.
     */
    public static String checkOrAddCertificateForDomain(String domain, FileItem certificate) {
        if (certificate == null) {
            checkOrFetchCertificateForDomain(domain, true);
        } else {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                // generateCertificate reads only the first certificate from the stream, in DER or
                // PEM form.
                InputStream certIS = certificate.getInputStream(); // bin IO
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certIS);
                addCertificateToTrustStore(domain, cert);
                checkOrFetchCertificateForDomain(domain, false);
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return domain;
    }
    
    /**
     * Results are visible only as console output and as changes to the store file. Any failure,
     * such as a URI parse error or an unreachable host, is caught and printed.
     * fetchIfHandshakeFails must not be null, because it is unboxed below.
     */
    public static String checkOrFetchCertificateForDomain(String domain, Boolean fetchIfHandshakeFails) {
        try {
            String domainForTest = domain;
            if (domainForTest.startsWith("http")) {
                URI uri = new URI(domainForTest);
                domainForTest = uri.getHost();
            }

            KeyStore ks = initializeGenericTrustStore();
            
            // A null result means the handshake passed with the current store contents.
            SavingTrustManager tm = checkSSLHandshake(ks, domainForTest);

            if (tm != null && fetchIfHandshakeFails) {
                System.out.println("no valid certificate found in TrustStore - trying to fetch");
                X509Certificate[] chain = tm.chain;
                // The chain stays null when the connection failed before the server sent any
                // certificates, because the trust manager was never called.
                if (chain == null) {
                    throw new RuntimeException("Could not obtain server certificate chain");
                }
                System.out.println("Server sent " + chain.length + " certificate(s):");

                // Only the server's leaf certificate, at index 0, is trusted. It is stored with
                // the host name as alias, so an existing trusted entry under that alias is
                // replaced.
                addCertificateToTrustStore(domainForTest, chain[0]);

                System.out.println("recheck....");
    
                // ks is the same cached instance that addCertificateToTrustStore just changed, so
                // this recheck sees the new entry; its result is only printed.
                checkSSLHandshake(ks, domainForTest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return domain;
    }

    /**
     * Adds or replaces the entry with alias domain in the cached store and writes the whole store
     * to trustStorePath with the current password, so the file matches the in-memory store after
     * each call.
     */
    public static KeyStore addCertificateToTrustStore(String domain, X509Certificate certificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore trustStore = initializeGenericTrustStore();

        trustStore.setCertificateEntry(domain, certificate);
        OutputStream out;
        out = new FileOutputStream(trustStorePath);
        trustStore.store(out, genericTrustStorePassword.toCharArray());
        out.close();
        System.out.println(trustStorePath + " updated - done!");
        
        return trustStore;
    }
    
    /**
     * Only the first call does any work, and later calls return the cached instance. Errors are
     * printed rather than thrown, so a caller can receive null when the store could not be
     * created.
     */
    public static KeyStore initializeGenericTrustStore() {
        try {
            if (genericTrustStore == null) {
                
                // either we use the default System Settings or try the determine them by our own ways
                trustStorePath = System.getProperty("javax.net.ssl.trustStore");

                if (StringUtils.isEmpty(trustStorePath)) {
                    // use our own authority!
                    trustStorePath = genericTrustStorePathAndName;
                    // Example: with jboss.server.config.dir set to /opt/srv/config, the path
                    // becomes /opt/srv/config/generic.truststore.jks; otherwise the relative name
                    // resolves against the working directory.
                    if (StringUtils.isNotEmpty(System.getProperty("jboss.server.config.dir"))) {
                        // when we run JBoss
                        trustStorePath = System.getProperty("jboss.server.config.dir") + "/" + trustStorePath;
                    } 
                    // Code that reads the standard property later finds this same file.
                    System.setProperty("javax.net.ssl.trustStore", trustStorePath);
                    System.out.println("no truststore set yet - now set to " + trustStorePath);
                }
                
                String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
                if (StringUtils.isEmpty(trustStorePassword)) {
                    // use our own setting
                    trustStorePassword = genericTrustStorePassword;
                    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
                    // we keep the password, otherwise we won't be able to add any more certificates to this store
                } 
                                    
                // Keeps the password actually used, so addCertificateToTrustStore saves the file
                // with it.
                genericTrustStorePassword = trustStorePassword;
                
                char[] trustStorePassPhrase = trustStorePassword.toCharArray();
                File trustStoreFile = new File(trustStorePath);
                System.out.println("TrustStore searched at " + trustStoreFile.getAbsolutePath());

                InputStream trustStoreInputStream = null;
                // createNewFile leaves an empty file, which the available() check below turns into
                // a valid empty store.
                if (!trustStoreFile.exists()) {
                    trustStoreFile.createNewFile();
                    System.out.println("new TrustStore created at " + trustStoreFile.getAbsolutePath());
                }
                trustStoreInputStream = new FileInputStream(trustStoreFile.getAbsolutePath());

                genericTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                
                // An empty file cannot be parsed as a key store, so an empty store is created with
                // load(null, ...) and written out at once.
                if (trustStoreInputStream.available() == 0) {
                    genericTrustStore.load(null, trustStorePassPhrase);

                    FileOutputStream fos = new FileOutputStream(trustStoreFile.getAbsolutePath());
                    genericTrustStore.store(fos, trustStorePassPhrase);
                    fos.close();

                } else {
                    // A wrong password or a file of another store type makes load throw; the
                    // exception is only printed.
                    genericTrustStore.load(trustStoreInputStream, trustStorePassPhrase);
                }
                
                if (trustStoreInputStream != null) {
                    trustStoreInputStream.close();
                }
            }
            
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        }
        
        return genericTrustStore;
    }
    
    /**
     * Tries an SSL handshake with the host on port 443 (or the system property truststore.check.port). If the SSL handshake 
     * fails (unverifiable certificates which are not in the trustStore), a SavingTrustManager 
     * is returned, otherwise null.
     * 
     */
    public static SavingTrustManager checkSSLHandshake(KeyStore ks, String host) throws Exception {
        
        // Integer.getInteger reads a system property; a missing or non-numeric value gives 443.
        int port = Integer.getInteger("truststore.check.port", 443);
        
        SSLContext context = SSLContext.getInstance("TLS");
        // With a non-null ks, the trust manager trusts only certificates in ks, not the JVM's
        // default CA set.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        
        SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);

        // Null key managers mean no client certificate is offered; a null random source means the
        // default is used.
        context.init(null, new TrustManager[] { tm }, null);

        SSLSocketFactory factory = context.getSocketFactory();
        System.out.println("Opening connection to " + host + ":" + port + "...");

        // createSocket connects at once, so an unreachable host throws here. Like a read timeout
        // during the handshake, this exception is not an SSLException and propagates to the
        // caller.
        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
        
        socket.setSoTimeout(10000);
        try {
            System.out.println("Starting SSL handshake...");
            socket.startHandshake();
            socket.close();
            System.out.println("handshake successful");
            System.out.println();
            return null;
        } catch (SSLException e) {
            System.out.println("handshake NOT successful");
            return tm;
        }
    }

    /**
     * Wraps the store-backed trust manager and records the server chain before delegating, so the
     * chain is available even when validation throws.
     */
    private static class SavingTrustManager implements X509TrustManager {

        private final X509TrustManager tm;
        private X509Certificate[] chain;

        SavingTrustManager(X509TrustManager tm) {
            this.tm = tm;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only the client side of a connection is used here, so checks on client certificates
            // are not supported.
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The chain is recorded first and the check delegated afterwards, so it is captured
            // even when the delegate throws.
            this.chain = chain;
            tm.checkServerTrusted(chain, authType);
        }
    }
}
