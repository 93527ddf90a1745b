/*
 * Stateless EJB, declared as a web service and running under the "super" run-as role, that
 * initializes the system by asking SystemManager to create the super client. It reports the
 * outcome as plain text, or as an HTTP error, on the servlet response it is given.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.beans.LoomInitManager;
import com.solsarel.base.beans.SystemManager;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple class
 * to provide anonymous service methods
 * for loom-configuration
 */
@WebService(name = "LoomInitManager", targetNamespace = "http://www.vendor.example/LoomInitManager", portName = "LoomInitManagerSOAP")
@Stateless
@RunAs("super")
public class LoomInitManagerImpl implements LoomInitManager
{

    @EJB
    private SystemManager systemManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LoomInitManager#doInitDB(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    @WebMethod(exclude = true)
    public void doInitDB(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) throws Exception
    {
        try
        {
            // The request object is not read; the single step taken is creating the super client.
            systemManager.createSuperClient();

            httpServletResponseGot.getWriter().write(
                    "Identity initialization of BPM Suite was successful.\n" + "You can now login to admin client in tenant super. \n"
                            + "If you don't know the credentials please contact your project manager.");
        }
        catch (Exception e)
        {
            // Any failure in creating the client or writing the reply is turned into HTTP 500 with
            // the exception's message.
            httpServletResponseGot.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Something went wrong while initialization: " + e.getMessage() + " Please consider server log for more information");
        }
    }
}
