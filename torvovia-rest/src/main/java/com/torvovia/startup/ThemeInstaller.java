/*
 * Installs theme-*.zip files from the server's config directory into the super client's themes
 * resource folder when the application deploys. For each file it deletes any same-named theme
 * folder, stores the zip as a resource, unzips it, deletes the zip resource and renames the file
 * on disk.
 */
package com.torvovia.startup;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.resource.beans.ResourceManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Installs theme zip files found in the JBoss config directory on startup.
 */
@Startup
@Singleton
public class ThemeInstaller {

  private static final Log logger = LogFactory.getLog(ThemeInstaller.class);

  @EJB
  private IdentityManager identityManager;

  @EJB
  private ResourceDAO resourceDAO;

  @EJB
  private ResourceManager resourceManager;

  @PersistenceContext(unitName = "dooris-portal")
  private EntityManager entityManager;

  /**
   * Startup together with Singleton makes the container call this once after injection, during
   * deployment.
   */
  @PostConstruct
  public void installThemesFromJBoss() {
    try {
      Client superClient = identityManager.getSuperClient();
      // Without a super client or its root folder, nothing is installed.
      if (superClient != null && superClient.getResourceFolder() != null) {

        ResourceFolder rootThemesFolder = (ResourceFolder) superClient.getResourceFolder().get("themes");

        if (rootThemesFolder == null) {
          rootThemesFolder = resourceDAO.createFolder("themes", superClient,
                  superClient, superClient.getResourceFolder().getId());
        }

        // If the jboss.server.config.dir property is unset, the File constructor throws
        // NullPointerException, which the outer catch logs.
        File jbossConfigDir = new File(System.getProperty("jboss.server.config.dir"));
        if (jbossConfigDir.exists() && jbossConfigDir.canRead()) {
          File[] files = jbossConfigDir.listFiles();
          if (files != null) {
            for (File file : files) {
              if (file.getName().toLowerCase().startsWith("theme-") && file.getName().endsWith(".zip")) {
                // install theme
                logger.debug("Installing theme: " + file.getName());
                // For example, theme-dark.zip gives the theme name dark.
                String themeName = file.getName().replace("theme-", "").replace(".zip", "");

                // remove installed theme with same name
                ResourceFolder existingThemeFolder = (ResourceFolder) rootThemesFolder.get(themeName);
                // The folder is deleted through the DAO and also taken out of the loaded children
                // list, so the in-memory themes folder matches the database.
                if (existingThemeFolder != null) {
                  // * remove the folder which represents the theme
                  resourceDAO.remove(ResourceFolder.class, existingThemeFolder.getId());
                  rootThemesFolder.getChildren().remove(existingThemeFolder);
                }

                // Writes the pending removal to the database before the new zip resource is
                // created in the same folder.
                entityManager.flush();

                // * create theme.zip resource in themes resource folder
                Resource themeZipResource = resourceDAO.createResource(
                        themeName + ".zip", rootThemesFolder.getId(), FileUtils.readFileToByteArray(file));

                // * unzip the theme to the new theme folder
                resourceManager.unzipInternal(themeZipResource.getId(), "", null);

                // remove helper zip file after unzip
                resourceDAO.remove(Resource.class, themeZipResource.getId());

                // rename zip file
                FileUtils.moveFile(file, new File(file.getAbsolutePath() + ".installed"));

                // The File object still holds the original path, so the log shows the original
                // name. The renamed file ends in .zip.installed, so later startups skip it.
                logger.info("Installed theme: " + file.getName());
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // Any failure stops the remaining files but is only logged, so deployment continues.
      logger.warn("Error while installing themes from jboss-folder: ", ex);
    }
  }

}
