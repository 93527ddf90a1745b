/*
 * Serves theme data: the theme folders found under the super client's resource folder, the theme
 * name and logo flag for the current client or for the login page, plus endpoints that set the
 * theme name and upload or delete the current client's logo. Reads go through two static Guava
 * caches shared by every bean instance, each entry expiring five minutes after it is written. Any
 * write that changes theme info clears the whole theme-info cache, so every client's entry and the
 * login-page entry are rebuilt on the next read. The themes list cache is never cleared and only
 * expires.
 */
package com.torvovia.rest;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.license.LicenseManager;
import com.solsarel.license.enums.LicenseFeature;
import com.solsarel.resource.beans.ResourceManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.dto.ThemeDTO;
import com.torvovia.rest.dto.ThemeInfoDTO;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@Path("/themes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain("loom")
@Interceptors(value = {ContextHolderInterceptor.class})
public class ThemeController {

  // Both the logo lookup and the upload use this fixed name, so an uploaded file is always stored
  // as logo.png whatever its own name.
  public final static String CUSTOM_LOGO_FILENAME = "logo.png";
  public final static String THEMES_FOLDER_NAME = "themes";

  private final static String CACHE_KEY_THEMES = "themes";
  private final static String CACHE_KEY_THEME_INFO = "theme-info";
  // Shares THEME_INFO_CACHE with per-client entries, which use theme-info-<client id> as their
  // key.
  private final static String CACHE_KEY_LOGIN_PAGE_THEME = CACHE_KEY_THEME_INFO + "-" + "LoginPage";
  private final static Cache<String, List<ThemeDTO>> THEMES_CACHE = CacheBuilder.newBuilder().expireAfterWrite(5L, TimeUnit.MINUTES).build();
  private final static Cache<String, ThemeInfoDTO> THEME_INFO_CACHE = CacheBuilder.newBuilder().expireAfterWrite(5L, TimeUnit.MINUTES).build();

  @EJB
  private IdentityManager identityManager;

  @EJB
  private ResourceDAO resourceDAO;

  @EJB
  private ResourceManager resourceManager;

  @EJB
  private LicenseManager licenseManager;


  @GET
  @ApiOperation(value = "Get the current custom themes, that are stored on server (results are cached for 5m).")
  public List<ThemeDTO> getThemes() {

    // check cache
    List<ThemeDTO> themes = THEMES_CACHE.getIfPresent(CACHE_KEY_THEMES);

    if (themes != null) {
      return themes;
    }

    // not in cache

    themes = new ArrayList<>();

    Client superClient = identityManager.getSuperClient();

    if (superClient != null && superClient.getResourceFolder() != null) {

      // Looks for a child named themes in the super client's resource folder; each of its child
      // folders becomes one theme named after that folder.
      ResourceFolder rootThemesFolder = (ResourceFolder) superClient.getResourceFolder().get(THEMES_FOLDER_NAME);
      if (rootThemesFolder != null) {

        List<ResourceFolder> themeFolders = rootThemesFolder.getChildren();
        if (themeFolders != null) {

          for (ResourceFolder themeFolder : themeFolders) {

            themes.add(new ThemeDTO(themeFolder.getName()));
          }
        }
      }
    }

    // Cached even when empty, so a missing super client or themes folder is also remembered for
    // five minutes.
    THEMES_CACHE.put(CACHE_KEY_THEMES, themes);

    return themes;
  }

  @GET
  @Path("/loginpage")
  @ApiOperation(value = "Get the current theme information for the login page via default-client from tim.properties or license (results are cached for 5m).")
  public ThemeInfoDTO getLoginPageTheme() {

    // check cache
    ThemeInfoDTO cachedResult = THEME_INFO_CACHE.getIfPresent(CACHE_KEY_LOGIN_PAGE_THEME);

    if (cachedResult != null) {
      return cachedResult;
    }

    // custom theme from default client

    String defaultClient = DefaultConfiguration.getPropertyValue("default-client");
    // Login-page theme comes from the client named by the default-client property, but only if
    // that client yields a non-blank theme name; otherwise from the VENDOR_THEME license value;
    // otherwise null.
    if (StringUtils.isNotBlank(defaultClient)) {

      Client client = identityManager.getClientByName(defaultClient);
      if (client != null) {

        // This call also caches the client under its own key, even when its theme name is blank
        // and the result is skipped here.
        ThemeInfoDTO themeInfoDTO = getThemeInfo(client);

        if (themeInfoDTO != null && StringUtils.isNotBlank(themeInfoDTO.getThemeName())) {

          THEME_INFO_CACHE.put(CACHE_KEY_LOGIN_PAGE_THEME, themeInfoDTO);

          return themeInfoDTO;
        }
      }
    }


    // check license
    String licenseTheme = licenseManager.getStringValue(LicenseFeature.VENDOR_THEME);
    if (StringUtils.isNotBlank(licenseTheme)) {

      // A license-only result carries just the theme name; the logo flag keeps its DTO default.
      ThemeInfoDTO themeInfoDTO = new ThemeInfoDTO();
      themeInfoDTO.setThemeName(licenseTheme);

      THEME_INFO_CACHE.put(CACHE_KEY_LOGIN_PAGE_THEME, themeInfoDTO);

      return themeInfoDTO;
    }


    // no custom theme was found

    return null;
  }

  @GET
  @Path("/current")
  @ApiOperation(value = "Get the current theme information (results are cached for 5m).")
  public ThemeInfoDTO getThemeInfo() {

    // get current client and forward to method with result caching
    Client client = identityManager.getCurrentClient();

    // A null current client yields null.
    return getThemeInfo(client);
  }


  // Builds theme info per client id: the logo flag is true when a resource named logo.png sits
  // directly in the client's resource folder, and the theme name comes from the client profile's
  // getSixTheme. Without a folder or profile those fields keep their DTO defaults.
  private ThemeInfoDTO getThemeInfo(Client client) {

    if (client != null) {

      // check cache
      ThemeInfoDTO themeInfoDTO = THEME_INFO_CACHE
          .getIfPresent(CACHE_KEY_THEME_INFO + "-" + client.getId());

      if (themeInfoDTO != null) {
        return themeInfoDTO;
      }

      // not in cache

      themeInfoDTO = new ThemeInfoDTO();


      ResourceFolder resourceFolder = client.getResourceFolder();
      if (resourceFolder != null) {

        String[] pathCustomLogo = { CUSTOM_LOGO_FILENAME };
        Resource customLogo = resourceDAO.lookup(resourceFolder, pathCustomLogo);

        themeInfoDTO.setCustomLogoInResourceFolder(customLogo != null);
      }


      if (client.getClientProfile() != null) {
        themeInfoDTO.setThemeName(client.getClientProfile().getSixTheme());
      }

      THEME_INFO_CACHE.put(CACHE_KEY_THEME_INFO + "-" + client.getId(), themeInfoDTO);

      return themeInfoDTO;
    }

    return null;
  }

  @POST
  @Path("/current")
  @ApiOperation(value = "Sets the current active theme name and stores it in client-profile.")
  @Consumes(MediaType.TEXT_PLAIN)
  public void setActiveTheme(String themeName) {

    Client client = identityManager.getCurrentClient();

    // Without a current client or profile the call does nothing and still succeeds.
    if (client != null && client.getClientProfile() != null) {

      // A blank body is stored as null rather than as an empty string.
      if (StringUtils.isBlank(themeName)) {
        themeName = null;
      }

      client.getClientProfile().setSixTheme(themeName);

      // Clears every cached entry, including the login-page entry, which can be built from this
      // same client.
      THEME_INFO_CACHE.invalidateAll();
    }
  }

  @POST
  @Path("/current/logo")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public void uploadLogo(@Context HttpServletRequest httpServletRequest, @Context ServletContext context) throws Exception {

    uploadToResourceFolderRoot(httpServletRequest, context, CUSTOM_LOGO_FILENAME);
  }


  private void uploadToResourceFolderRoot(HttpServletRequest httpServletRequest, ServletContext context, String filename) throws Exception {

    // get file data
    ServletFileUpload upload = resourceManager.getServletFileUpload(context);

    @SuppressWarnings("unchecked")
    List<FileItem> files = upload.parseRequest(httpServletRequest);

    // Only allow exactly 1 file
    if (files != null && files.size() == 1) {

      FileItem fileItem = files.get(0);

      // save the byte content of the file
      byte[] content = fileItem.get();

      // get current client
      Client client = identityManager.getCurrentClient();

      if (client != null && client.getResourceFolder() != null) {
        // Stores the bytes as a resource named filename in the client's root folder; without a
        // client or folder nothing is stored, yet the request still succeeds.
        resourceDAO.createResource(filename, client.getResourceFolder().getId(), content);

        THEME_INFO_CACHE.invalidateAll();
      }

      // Frees the upload's temporary storage whether or not the resource was saved.
      fileItem.delete();

    } else {

      throw new BadRequestException("Please provide only and exactly one file!");
    }
  }


  @DELETE
  @Path("/current/logo")
  public void deleteLogo() {

    deleteFileFromResourceFolderRoot(CUSTOM_LOGO_FILENAME);
  }

  private void deleteFileFromResourceFolderRoot(String filename) {
    Client client = identityManager.getCurrentClient();

    if (client != null) {
      ResourceFolder resourceFolder = client.getResourceFolder();

      if (resourceFolder != null) {

        String[] pathFile = { filename };
        Resource file = resourceDAO.lookup(resourceFolder, pathFile);

        if (file != null) {

          // Only a file that was found triggers removal and cache invalidation; a missing logo
          // makes the call a silent no-op.
          resourceDAO.remove(Resource.class, file.getId());

          THEME_INFO_CACHE.invalidateAll();
        }
      }
    }
  }

}
