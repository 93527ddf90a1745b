package com.solsarel.mail.beans;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.ejb.Local;
import javax.ws.rs.core.Response;

/**
 * Prototype, Interface for the AttachmentManager.
 *
 */

@Local
public interface AttachmentManager {

    /**
     * a needy method for download the attachments.
     *
     * @param id  the {@link DelayedMail}'s ID
     * @param key The attachment's Key
     * @return the response containing the zipped files.
     * @throws FileNotFoundException Exception
     * @throws IOException           Exception
     */
    Response downloadAttachments(long id, String key) throws FileNotFoundException, IOException;

    /**
     * a needy method for download the attachments.
     *
     * @param csvIds  the {@link ProcessInstance}'s IDs
     * @return the response containing the zipped files.
     * @throws IOException           Exception
     */
    Response downloadAttachmentsForInstances(String csvIds) throws IOException;
}
