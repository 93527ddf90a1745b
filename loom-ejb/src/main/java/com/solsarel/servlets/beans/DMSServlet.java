/*
 * Contract for a document bean: upload through multipart requests, and retrieval of stored
 * documents, images and smart forms. Smart forms are looked up either from request parameters or
 * by name.
 */
package com.solsarel.servlets.beans;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DMSServlet extends BasicServlet
{
    /**
     * Error text for an upload that is not a multipart request.
     */
    public static final String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";

    /**
     * Accepts multipart requests only.
     */
    public void doUpload (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    public void doGetDocument (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    public void doGetImage (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    /**
     * doGetSmartFormByName is the lookup by form name.
     */
    public void doGetSmartForm (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    public void doGetSmartFormByName (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
