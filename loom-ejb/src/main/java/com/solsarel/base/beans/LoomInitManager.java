package com.solsarel.base.beans;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Local EJB view for database initialization triggered through a servlet request.
 */
@Local
public interface LoomInitManager {

    /**
     * Initializes the database.
     *
     * @param request
     * @param response
     * @throws Exception
     *
     */
    public abstract void doInitDB(HttpServletRequest request,
        HttpServletResponse response) throws Exception;

}
