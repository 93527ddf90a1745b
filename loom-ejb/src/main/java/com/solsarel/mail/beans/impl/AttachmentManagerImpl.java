/*
 * Serves a REST resource that bundles stored documents into one zip download. One endpoint zips
 * the folder documents of a single delayed mail once its attachment key matches. The other zips
 * the parent-folder documents of several process instances, each under its own directory. Both
 * write each document out through EmailHelper, copy it into a zip held in a temporary file, and
 * answer with an attachments.zip Content-Disposition header. Entry names are kept distinct by
 * generateUniqueFileName in the first case and by a per-name counter map in the second.
 */
package com.solsarel.mail.beans.impl;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.mail.beans.AttachmentManager;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.mail.util.EmailHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Rest-enabled EJB for providing all email attachments as a Zip File.
 *
 */

@Stateless
@Path("/AttachmentManager")
public class AttachmentManagerImpl implements AttachmentManager {

    private static final Log LOGGER = LogFactory.getLog(AttachmentManagerImpl.class);

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;
    @EJB
    private ProcessInstanceManager processInstanceManager;
    @EJB
    private TranslationManager translationManager;
    @EJB
    private IdentityManager identityManager;

    /**
     * a needy method for download the attachments as .Zip file.
     *
     * @param id  the {@link DelayedMail}'s ID
     * @param key The attachment's Key
     * @return the response containing the zipped files, or null if the key does not match.
     * @throws FileNotFoundException Exception
     * @throws IOException           Exception
     */
    @Override
    @GET
    @POST
    @Path("/{id}/{key}")
    @Produces("application/zip")
    @RolesAllowed({"member", "guest"})
    public Response downloadAttachments(@PathParam("id") long id, @PathParam("key") String key) throws FileNotFoundException, IOException {
        final DelayedMail delayedMail = entityManager.find(DelayedMail.class, id);
        // The key must equal the mail's stored attachment key; an unknown id or a different key
        // yields null instead of a response.
        if (delayedMail != null && delayedMail.getAttachmentKey().equals(key)) {
            // Names already used in this zip; entries need distinct names, so
            // generateUniqueFileName both checks and extends this list.
            List<String> names = new ArrayList<String>();
            File out = File.createTempFile("mail", null);
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
            for (Document<?> doc : delayedMail.getFolder().getDocuments()) {
                try {
                    String name = generateUniqueFileName(names, doc.getName());
                    File file = EmailHelper.writeOutCurrentDocument(doc);
                    zos.putNextEntry(new ZipEntry(name));
                    try (FileInputStream input = new FileInputStream(file)) {
                        IOUtils.copy(input, zos);
                    }
                } catch (SQLException e) {
                    LOGGER.error(e);
                }
            }
            // Closing writes the zip's central directory, so the file must be closed before it is
            // read back as a complete archive.
            zos.close();
            // The archive is loaded into memory so the temporary file can be deleted before the
            // response is built.
            byte[] data = FileUtils.readFileToByteArray(out);
            out.delete();
            Response.ResponseBuilder response = Response.ok(data);
            response.header("Content-Disposition", "attachment; filename=\"attachments.zip\"");
            return response.build();
        }
        return null;
    }

    /**
     * a needy method for download the attachments as .Zip file.
     *
     * @param csvIds the {@link ProcessInstance}'s IDs
     * @return the response containing the zipped files.
     * @throws IOException           Exception
     */
    @Override
    @GET
    @POST
    @Path("/{csvIds}")
    @Produces("application/zip")
    @RolesAllowed({"processmanager"})
    public Response downloadAttachmentsForInstances(@PathParam("csvIds") String csvIds) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
        File out = File.createTempFile("mail", null);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out));
        // Counts repeats of each report name across all listed instances: a second
        // "Offer_<day>_a.pdf" becomes "Offer_<day>_a_1.pdf", a third "Offer_<day>_a_2.pdf".
        Map<String, Integer> reportNameToCounterMap = new HashMap<String, Integer>();

        // Empty items from doubled or trailing commas are skipped, ids with no process instance
        // are ignored, and a non-numeric item throws NumberFormatException.
        String[] split = csvIds.split(",");
        for (String one : split) {
            if (!one.isEmpty()) {
                long piId = Long.parseLong(one);
                ProcessInstance pi = entityManager.find(ProcessInstance.class, piId);
                if (pi != null) {
                    // Each instance's documents go under a directory built from the instance name
                    // and the creator's last and first names, joined with the platform's
                    // File.separator.
                    String folder = pi.getName() + "_" +
                            pi.getCreationUser().getNamelast() + "-" + pi.getCreationUser().getNamefirst() + File.separator;

                    for (Document<?> doc : pi.getParentFolder().getDocuments()) {
                        try {

                            String docNamePure = removeExtension(doc.getName());
                            String docExt = getExtension(doc.getName());

                            // Every report name starts with the instance name and its creation day
                            // in ddMMyyyy form.
                            String reportSample = pi.getName() + "_" + dateFormat.format(pi.getCreationTimeStamp().getTime()) + "_";

                            String reportName = reportSample + doc.getName();
                            Integer counter = reportNameToCounterMap.get(reportName);
                            if(counter == null) {
                                reportNameToCounterMap.put(reportName, 0);
                            } else {
                                counter += 1;
                                reportNameToCounterMap.put(reportName, counter);
                                // The bare name and extension are split so the counter lands
                                // before the extension.
                                reportName = reportSample + docNamePure + "_" + counter + "." + docExt;
                            }

                            File file = EmailHelper.writeOutCurrentDocument(doc);
                            zos.putNextEntry(new ZipEntry(folder + reportName));
                            try (FileInputStream input = new FileInputStream(file)) {
                                IOUtils.copy(input, zos);
                            }
                        } catch (Exception e) {
                            LOGGER.error(e);
                        }
                    }
                }
            }
        }
        zos.close();
        // Here the response entity is the temporary File itself rather than a byte array read from
        // it.
        Response.ResponseBuilder response = Response.ok(out);
        response.header("Content-Disposition", "attachment; filename=\"attachments.zip\"");

        return response.build();
    }

    /**
     * Appends " (1)", " (2)" and so on before the extension until the name is unused, then records
     * it; a third "a.pdf" is tried as "a (1).pdf", then "a (2).pdf", which is returned.
     */
    private String generateUniqueFileName(List<String> names, String name) {
        String uniqueName = name;
        int i = 1;
        String prefix = FilenameUtils.getBaseName(name);
        String suffix = FilenameUtils.getExtension(name);
        while (names.contains(uniqueName)) {
            uniqueName = prefix + " (" + (i++) + ")." + suffix;
        }
        names.add(uniqueName);
        return uniqueName;
    }

    /**
     * Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
     * returned.
     */
    public static String getExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Takes the text before the last dot, or the whole name when there is none, so "a.b.pdf" gives
     * "a.b".
     */
    public static String removeExtension(String fileName) {
        int index = fileName.lastIndexOf(".");
        return index < 0 ? fileName : fileName.substring(0, index);
    }

}
