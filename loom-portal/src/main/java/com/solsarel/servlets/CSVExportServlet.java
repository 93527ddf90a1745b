/*
 * Sends a CSV file produced by a subclass as a download and then deletes it. doGet asks the
 * subclass for the file's path using the encoding_mode parameter. It sets the type, the attachment
 * name and the length from the file's size, and copies the file into the response. The delete sits
 * in finally, so the file is removed even when copying fails.
 */
package com.solsarel.servlets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams the CSV file a subclass exports (request parameter encoding_mode) as an attachment,
 * then removes the temporary export file.
 */
public abstract class CSVExportServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        Path path = Paths.get(getExportFilePath(request.getParameter("encoding_mode")));

        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + getExportFileName() + "\"");
        // Files.size runs before the try, so a missing file throws here and the delete is never
        // reached.
        response.setContentLength((int) Files.size(path));
        try {
            Files.copy(path, response.getOutputStream());
        } finally {
            Files.deleteIfExists(path);
        }
    }

    /**
     * The name sent in the Content-Disposition header.
     */
    protected abstract String getExportFileName();

    /**
     * Returns the path of the written export file for the given encoding; doGet deletes that file
     * after sending it.
     */
    protected abstract String getExportFilePath(String encodingMode);
}
