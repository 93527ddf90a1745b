/*
 * Stores and serves one JavaScript document per client, kept at root folder level under the fixed
 * name in DOCUMENT_NAME. Upload takes its bytes from the first non-empty uploaded file of a
 * multipart request, or else from the "fileContent" request attribute. It then merges them into
 * the client's existing document or creates a new blob document. Download looks up the same
 * document for the current client and writes its text, or a script comment, then appends a call
 * that sets a gadget value. Both methods depend on request attributes prepared before the call and
 * on the identity manager's current client.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.servlets.beans.FileGenericJs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Stateless session bean under the loom security domain; the injected managers and entity manager
 * supply the current user, the client and document storage.
 */
@Stateless
@SecurityDomain("loom")

public class FileGenericJsImpl implements FileGenericJs{
    
private Log logger = LogFactory.getLog(this.getClass());

    @EJB
    private DocumentManager documentManager;
    
    @EJB
    private IdentityManager identityManager;
    
    @PersistenceContext(unitName ="dooris-portal")
    private EntityManager entityManager;
    
    private HttpServlet httpServlet;


    /**
     * Both queries and the create branch use this one name, so upload and download always address
     * the same record per client.
     */
    String DOCUMENT_NAME = "custom.js";
                
    @Override
    public void doUpload(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)  {

        
        try {
            
            // The servlet API applies this encoding only if it is set before the request body or
            // parameters are read.
            httpServletRequest.setCharacterEncoding("utf-8");
            
            // Only the two account names compared here, matched case-insensitively, may upload;
            // anyone else gets a text reply and nothing is stored.
            if (!identityManager.getCurrentUser().getName().equalsIgnoreCase("sys.support")
&&
 !identityManager.getCurrentUser().getName().equalsIgnoreCase("admin")
                    ) {
           httpServletResponse.getWriter().write("not enough rights! ");           
           return;
            }
        
            // get stream / content 
            SerialBlob contentBlob = null;
        
            // The boolean attribute must be present; if it is missing, unboxing throws, and the
            // outer handler reports the exception instead.
            if (((Boolean) httpServletRequest.getAttribute("is_multipart_content")
                    ).booleanValue()) {
                List<?> list = (List<?>) httpServletRequest.getAttribute("file_upload_list");
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    FileItem fileItem = (FileItem) it.next();
                    // Takes the first non-form item with a non-empty name and non-empty bytes, so
                    // any later files in the list are ignored.
                    if ((!fileItem.isFormField())
                            && (fileItem != null)
                            && (fileItem.getName() != null)
                            && (!fileItem.getName()
                                    .equalsIgnoreCase("")) && (fileItem.get() != null)
                            && (fileItem
                                    .get().length != 0)) {
                        contentBlob = new SerialBlob(fileItem.get());
                        break;
                    }
                }

     
            } else {
                // A blank text attribute ends the request with a message before any lookup
                // happens.
                String strContent = (String) httpServletRequest.getAttribute("fileContent");
                if (StringUtils.isBlank(strContent)) {
                    httpServletResponse.getWriter().write("document is empty!");
                    return; 
                }
                
                // Without an argument, getBytes encodes with the platform default charset.
                byte[] content = strContent.getBytes();
                contentBlob = new SerialBlob(content);
                }
        
            // merge or create custom document 
            
            String clientName = identityManager.getCurrentClient().getName();
            Long clientId = identityManager.getCurrentClient().getId();
            
            String status = "";
            
            Document document = null; 
            
            // getSingleResult throws NoResultException when no root-level document matches, which
            // selects the create branch; if several match, the outer catch reports the exception.
            Query q = entityManager.createQuery("select d from "
                    + Document.class.getSimpleName()
                    + " d where d.client.id = :clientId and d.name = :docName and d.parentFolder is null ");
            q.setParameter("clientId",clientId);
            q.setParameter("docName",DOCUMENT_NAME);
          
            try {
             document = 
                    (Document) q.getSingleResult();
            
             // The modification timestamp is set on the queried entity only after the merge call
             // returns.
             documentManager.mergeDocument(document.getId(), contentBlob.getBinaryStream(), "merged");
              document.setLastModificationTimeStamp(Calendar.getInstance());
              status = "document merged for " + clientName ; 
            }catch (NoResultException e){
               // Persisting the new document gives it the id that the reply reports.
               document =  documentManager.createBlobDocument(contentBlob, DOCUMENT_NAME, "text/javascript", "new", BlobDocument.class);
               entityManager.persist(document);
 
               status = "document created for " + clientName ; 
            }
        
            // The reply has the form "document ID: 42 document created for X", where 42 is the
            // document id and X is the client name.
            httpServletResponse.getWriter().write("document ID: " + document.getId() + " " + status); 
            
        
        } catch (Exception e) {
            // Any failure is logged at debug level, and its message becomes the response text.
            logger.debug(e);
            try {
                httpServletResponse.getWriter().write(e.getLocalizedMessage());  
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
 
    }

    @Override
    public void doDownload(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {

      
        try {
            
            OutputStream os;
            // The stream is taken outside the inner try so that the content, the fallback comments
            // and the appended call all go to one response.
            os = httpServletResponse.getOutputStream();
            

            try {
               httpServletResponse.setContentType("text/javascript");
                       
                       Document document = null; 
            
            Query q = entityManager.createQuery("select d from "
                    + Document.class.getSimpleName()
                    + " d where d.client.id = :clientId and d.name = :docName and d.parentFolder is null");
            

            q.setParameter("clientId",identityManager.getCurrentClient().getId());
            q.setParameter("docName",DOCUMENT_NAME);
              document = 
                    (Document) q.getSingleResult();    
            
              // The stored text is sent as UTF-8, matching the text/javascript content type.
              os.write(documentManager.getDocumentStringContent(document.getId()).getBytes("UTF-8"));       
            } catch (NoResultException e) {
              // A missing document becomes a script comment naming the client, so the response
              // still runs as JavaScript.
              os.write( ("//no custom script for mandator " + identityManager.getCurrentClient().getName()).getBytes());
              
            }  catch (Exception e) {
              logger.debug(e);
              // Other errors are also written as a comment line, so the appended gadget call below
              // still follows.
              os.write( ("//" + e.getLocalizedMessage()).getBytes());
            }
            
            // call a function to notify all opened gadgets that the script is loaded
            
            os.write(("\n\n//AUTO GENERATED CALL TO ALL GADGETS\n"
                    + "gadget.setValue(\"customScriptLoaded\",\"true\");Util.logWarning(\"call now\")").getBytes());
            

        } catch (IOException e) {
            // If the stream cannot be obtained or written, the error is only printed to standard
            // error.
            e.printStackTrace();
        }

    }


  /**
     * Setter for the HttpServlet
     * 
     * @param httpServletGot
     */
    @Override
    public void setHttpServlet(HttpServlet httpServletGot) {
        // The servlet reference is kept on the bean instance so the getter can return it.
        this.httpServlet = httpServletGot;

    }


    /**
     * @return the httpServlet
     */
    @Override
    public HttpServlet getHttpServlet() {
        return this.httpServlet;
    }


 
}
