/*
 * Streams the current client's resource folder tree to the browser as a zip archive. doGet loads
 * the client's root folder and names the download after that folder plus a timestamp.
 * exportFoldersAndFilesRecursive then writes every folder and file of the tree into a fresh
 * directory below the server temp directory, and compressDirectoryRecursive walks that copy and
 * writes zip entries relative to the root folder. The temp copy is deleted afterwards. The
 * oldContent request parameter chooses between migration content and current DAO content, and
 * resolveInsideTempDir checks each written path stays inside the temp directory.
 */
package com.solsarel.servlets;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.resource.beans.ResourceManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Servlet encapsulating the resource folder download functionality.
 */
public class DownloadResourceFolderServlet extends HttpServlet {

  private static final long serialVersionUID = 6780865884525278565L;


  /**
   * Request parameter name; a value that Boolean.parseBoolean reads as true selects migration
   * content, while an absent or other value selects current content.
   */
  private static final String OLD_CONTENT = "oldContent";

  /**
   * Written by doGet inside the synchronized block and read by exportFoldersAndFilesRecursive
   * during the same locked call.
   */
  private Boolean fetchOldResourceContent;

  @EJB
  IdentityManager identityManager;

  @EJB
  ResourceManager resourceManager;

  @EJB
  private ResourceDAO resourceDAO;

  @PersistenceContext(unitName = "dooris-portal")
  private EntityManager entityManager;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The choice is kept in a servlet field, which all requests to this servlet instance share,
    // so it is only set and read while holding the servlet lock during the export.
    boolean oldContent =
        request.getParameter(OLD_CONTENT) != null ? Boolean
            .parseBoolean(request.getParameter(OLD_CONTENT)) : false;

    Client client = identityManager.getCurrentClient();

    // The client's folder is re-read by id through the DAO, and the export walks the files and
    // children of this loaded entity.
    ResourceFolder rootFolder = (ResourceFolder) resourceDAO.get(ResourceFolder.class, client.getResourceFolder().getId());
    String rootFolderName = rootFolder.getName();

    Calendar now = Calendar.getInstance();
    // Gives eight date digits, an underscore and six 24-hour time digits, so downloads within the
    // same second share a name.
    String dateTimeStamp = new SimpleDateFormat("yyyyMMdd'_'HHmmss").format(now.getTime());

    // setting zip filename
    response.setContentType("application/zip");
    response.setHeader("Content-Disposition",
        "attachment; filename=" + rootFolderName + "_" + dateTimeStamp + ".zip");

    // The folder tree is first copied to a per-request directory below the server temp directory,
    // then zipped from there, then deleted.
    Path exportDir =
        Files.createTempDirectory(Paths.get(System.getProperty("jboss.server.temp.dir")), "export");
    // exportFoldersAndFilesRecursive creates the root under exportDir using the same folder name,
    // so this is the root of the copy.
    File srcFolder = new File(exportDir.toFile(), rootFolderName);
    try {
      synchronized (this) {
        this.fetchOldResourceContent = oldContent;
        exportFoldersAndFilesRecursive(rootFolder, exportDir.toString());
      }

      // Closing this stream also closes the response output stream it wraps.
      ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
      try {
        this
            .compressDirectoryRecursive(srcFolder, zos, java.nio.file.Paths.get(srcFolder.getPath()));
      } catch (IOException ioe) {
        // Compression errors are only logged; the stream is still closed, so the client receives
        // whatever entries were written.
        ioe.printStackTrace();
        System.out.println("Error creating zip file: " + ioe);
      }

      zos.close();
    } finally {
      // Delete created files and folders in the temp folder
      FileUtils.deleteDirectory(exportDir.toFile());
    }
  }

  private void exportFoldersAndFilesRecursive(ResourceFolder folder, String folderPath)
      throws IOException {

    // Example: with export directory T and folder "Docs" this becomes T/Docs/, and a child "Sub"
    // then gets T/Docs/Sub/.
    folderPath = folderPath + File.separator + folder.getName() + File.separator;

    // Create the folder in the temp folder
    resolveInsideTempDir(folderPath).mkdirs();

    for (Resource file : folder.getFiles()) {

      // Removes whitespace directly before a slash or backslash, e.g. "a /b.txt" becomes
      // "a/b.txt"; such separators create subdirectories, which the temp-dir check still covers.
      String cleanFileName = file.getName().replaceAll("\\s+(?=[/\\\\])", "");

      byte[] data = null;
      if (fetchOldResourceContent) {
        data = resourceManager.getDeprecatedResourceContentForMigration(file.getId());
      } else {
        data = resourceDAO.lookup(file.getFolder(), new String[]{file.getId().toString()}).getContent();
      }

      FileUtils.writeByteArrayToFile(resolveInsideTempDir(folderPath + cleanFileName), data);
    }

    // Children receive the already extended path, so each lands inside its parent's directory.
    if (!folder.getChildren().isEmpty()) {
      List<ResourceFolder> children = folder.getChildren();
      for (ResourceFolder childFolder : children) {
        exportFoldersAndFilesRecursive(childFolder, folderPath);
      }
    }
  }

  /**
   * Both paths are canonicalized first, so ".." segments and symlinks are resolved before the
   * check; Path.startsWith compares whole name elements, and the base itself is rejected.
   */
  private static File resolveInsideTempDir(String path) throws IOException {
    File base = new File(String.valueOf(System.getProperty("jboss.server.temp.dir"))).getCanonicalFile();
    File target = new File(path).getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
      throw new IOException("Path is outside of the temp directory: " + path);
    }
    return target;
  }

  private void compressDirectoryRecursive(File dirObj, ZipOutputStream out, Path rootPath)
      throws IOException {
    File[] files = dirObj.listFiles();
    byte[] tmpBuf = new byte[1024];

    for (int i = 0; i < files.length; i++) {

      // rootPath stays fixed through the recursion; for files directly in the root the relative
      // path is empty, so they get bare entry names, while root/A/x gets "A/x".
      Path pathRelative =
          rootPath.relativize(java.nio.file.Paths.get((dirObj.getPath())));

      if (files[i].isDirectory()) {
        // Directories get an entry ending in "/" with no data, then are descended.
        out.putNextEntry(new ZipEntry(pathRelative + "/" + files[i].getName() + "/"));
        compressDirectoryRecursive(files[i], out, rootPath);
        continue;
      } else {
        FileInputStream in = new FileInputStream(files[i].getPath());
        if (StringUtils.isEmpty(pathRelative.toString())) {
          out.putNextEntry(new ZipEntry(files[i].getName()));
        } else {
          out.putNextEntry(new ZipEntry(pathRelative + "/" + files[i].getName()));
        }

        int len;
        // Copies in 1024-byte chunks until read reports end of stream.
        while ((len = in.read(tmpBuf)) > 0) {
          out.write(tmpBuf, 0, len);
        }
        out.closeEntry();
        in.close();
      }
    }
  }
}
