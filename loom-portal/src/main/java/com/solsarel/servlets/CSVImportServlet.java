/*
 * Receives CSV uploads as Servlet multipart parts, with size limits set by the annotation. Each
 * part that has a file name is written to the server temporary directory under a
 * millisecond-timestamp prefix. The last saved path must end in ".csv". It is then handed with the
 * response writer to the subclass's doImport, and the file is deleted after a successful import.
 * Missing or non-CSV uploads get a plain-text failure message.
 */
package com.solsarel.servlets;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang.StringUtils;

@MultipartConfig(
        fileSizeThreshold   = 1024 * 1024 * 2, // 2MB
        maxFileSize         = 1024 * 1024 * 10, // 10MB
        maxRequestSize      = 1024 * 1024 * 50) // 50MB
public abstract class CSVImportServlet extends HttpServlet {

    /**
     * Read once from a system property when the class loads.
     */
    private static final String SAVE_DIR =
            System.getProperty("jboss.server.temp.dir");

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String filePath = null;

        // With several file parts, each is written but filePath ends up holding only the last one.
        for (Part part : request.getParts()) {
            String fileName = extractFileName(part);
            if (StringUtils.isNotBlank(fileName)) {
                // keep only the last path element so the file stays in SAVE_DIR
                filePath = SAVE_DIR + File.separator + System.currentTimeMillis() + "-" + new File(fileName).getName();
                part.write(filePath);
            }
        }

        PrintWriter out = response.getWriter();
        response.setContentType("text/plain");

        // Reached when no part carried a file name.
        if (StringUtils.isBlank(filePath)) {
            out.write("Upload failed: please provide a CSV file");
            out.close();
            return;
        }

        if (!(filePath.toLowerCase().endsWith(".csv"))) {
            out.write("Upload failed: only CSV files are supported");
            out.close();
            return;
        }

        // Deletion runs only when doImport returns normally; an exception writes its message to
        // the response instead.
        try {
            doImport(filePath, out);
            removeByPath(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            out.write(e.getMessage());
        } finally {
            out.close();
        }
    }

    protected abstract void doImport(String filePath, PrintWriter out);

    /**
     * A failed delete is swallowed so it cannot change the response already being written.
     */
    private void removeByPath(String strPath) {
        Path path = Paths.get(strPath);
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            //ignore
        }
    }

    private String extractFileName(Part part) {
        String contentDisp = part.getHeader("content-disposition");
        String[] items = contentDisp.split(";");
        for (String s : items) {
            if (s.trim().startsWith("filename")) {
                // Example: the item ` filename="data.csv"` gives "data.csv"; the +2 skips the
                // equals sign and opening quote, and length-1 drops the closing quote. Parts
                // without a filename item return "" and are skipped.
                return s.substring(
                    s.indexOf("=") + 2, s.length() - 1);
            }
        }
        return "";
    }
}
