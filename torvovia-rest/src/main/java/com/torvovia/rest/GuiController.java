package com.torvovia.rest;

import com.solsarel.base.beans.SystemManager;
import com.solsarel.identity.entities.SystemConfigurationProperty;
import com.torvovia.interceptors.ContextHolderInterceptor;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.validation.constraints.Size;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.hibernate.validator.constraints.NotBlank;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Manages the GUI persistence.
 */
@Stateless
@Path("/ui")
@Produces(MediaType.TEXT_PLAIN)
@Consumes(MediaType.TEXT_PLAIN)
@SecurityDomain(value = "loom")
@Interceptors(ContextHolderInterceptor.class)
public class GuiController {
    /**
     * Injected by the container; every read and write of GUI state goes through this bean.
     */
    @EJB
    private SystemManager systemManager;

    /**
     * Get the persisted string for the given view.
     * @param viewId The ID of the view to be loaded.
     * @return The stored string or null if not present.
     */
    @GET
    @Path("/{viewId}")
    @ApiOperation("Get the value of the property for the given View-ID.")
    public String getGuiValue(@ApiParam("View-ID to get the given value.") @PathParam("viewId") String viewId) {
        SystemConfigurationProperty systemConfigurationProperty = systemManager.findGui(viewId);
        // An unknown view ID yields null rather than an error, so clients must treat an empty
        // response as "nothing saved yet".
        if (systemConfigurationProperty == null) {
            return null;
        }

        return systemConfigurationProperty.getValue();
    }

    /**
     * Persist the given view with the string data.
     * @param viewId The ID of the view.
     * @param value The string data of the view.
     */
    @POST
    @Path("/{viewId}")
    @ApiOperation("Set / overwrite the value of the property for the given View-ID.")
    public void saveGuiValue(
            @ApiParam("View-ID to set / overwrite the given value.") @PathParam("viewId") String viewId,
            @NotBlank @Size(max = 4000) String value) {
        // Validation rejects a blank or whitespace-only value and anything over 4000 characters
        // before this call, so an empty value can never be stored to clear a view.
        systemManager.saveGui(viewId, value);
    }
}
