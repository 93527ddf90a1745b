/*
 * Serves and saves per-locale translation JSON stored as files in a folder named i18n under the
 * resource root. A GET keys a cache by the root folder id and the locale, answers from the cache
 * when it can, and otherwise reads the file through the resource DAO and caches its text. A POST
 * finds or creates the folder, writes the request body as a file, then empties the whole cache.
 * The cache is static, so all bean instances share it.
 */
package com.torvovia.rest;

import com.solsarel.resource.beans.ResourceManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torvovia.interceptors.ContextHolderInterceptor;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.concurrent.TimeUnit;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@Path("/translations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain("loom")
@Interceptors({ContextHolderInterceptor.class})
public class TranslateController {

    private static final String TRANSLATE_FOLDER_NAME = "i18n";

    // Entries expire five minutes after their put; reads do not extend them.
    private static final Cache<String, String> translationCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    @EJB
    private ResourceManager resourceManager;

    @EJB
    private ResourceDAO resourceDAO;

    @GET
    @Path("/{locale}")
    @ApiOperation(
            value = "Get the custom translation for the given locale."
    )
    public Response getCustomTranslation(@ApiParam("Locale") @PathParam("locale") String locale) throws Exception {
        ResourceFolder root = resourceManager.getRootInternal();
        // Example: root id 7 and locale de give the key 7-de, and the file looked up is
        // i18n/de-custom.json.
        String key = root.getId() + "-" + locale;
        String translationJson = translationCache.getIfPresent(key);
        if(translationJson == null) {
            String[] path = new String[]{TRANSLATE_FOLDER_NAME, createCustomLocaleFileName(locale)};
            Resource file = resourceDAO.lookup(root, path);
            // A missing file is not cached, so each request for an unknown locale repeats the
            // lookup and ends in 404.
            if(file != null) {
                translationJson = new String(file.getContent());
                translationCache.put(key, translationJson);
            }
        }

        if(translationJson != null) {
            return Response.ok(translationJson, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    @Path("/{locale}")
    @ApiOperation(
            value = "Create a custom translation for the given locale."
    )
    @RolesAllowed("resource-manager")
    public void saveCustomTranslation(@ApiParam("Locale") @PathParam("locale") String locale, String jsonBody) throws Exception {
        ResourceFolder translateFolder = getTranslateFolder();
        if (translateFolder == null) {
            // The folder is created under the root only when no i18n child exists.
            translateFolder = resourceManager.createFolder(TRANSLATE_FOLDER_NAME, resourceManager.getRoot().getId());
        }
        String fileName = createCustomLocaleFileName(locale);
        byte[] content = jsonBody.getBytes();
        resourceDAO.createResource(fileName, translateFolder.getId(), content);
        // Drops cached entries for every locale and root, so the next GET for each one rereads
        // storage.
        translationCache.invalidateAll();
    }

    // Returns the first direct child of the root named i18n, ignoring case, or null when the root,
    // its children or a match is missing.
    private ResourceFolder getTranslateFolder() throws Exception {
        ResourceFolder root = resourceManager.getRoot();
        if (root != null && root.getChildren() != null) {
            ResourceFolder translateFolder = null;
            for (ResourceFolder child : root.getChildren()) {
                if (child.getName().equalsIgnoreCase(TRANSLATE_FOLDER_NAME)) {
                    translateFolder = child;
                    break;
                }
            }
            return translateFolder;
        } else {
            return null;
        }
    }

    // Example: locale fr-CA yields fr-CA-custom.json.
    private String createCustomLocaleFileName(String locale) {
        return locale + "-custom.json";
    }
}
