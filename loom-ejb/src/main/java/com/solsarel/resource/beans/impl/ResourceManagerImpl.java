/*
 * Exposes each client's tree of stored resources and folders as a JSON REST service and a
 * stateless EJB, with folder lookups scoped to the current client from IdentityManager. Loading,
 * creating, moving and removing entities go through ResourceDAO, while folder path lookups and the
 * blob migration query the EntityManager and its Hibernate Session directly. Uploads parse
 * multipart requests, and zip extraction walks archive entries, creating missing folders along
 * each path and storing files under size and count limits read from DefaultConfiguration.
 * Renaming, deleting or uploading a resource named tim.properties reloads properties, and the
 * move, rename, delete and upload methods refuse a resource named license.lic.
 */
package com.solsarel.resource.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.entities.BlobData;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.resource.beans.ResourceManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;
import com.solsarel.util.HttpHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;

/**
 * The class-level PermitAll lets any caller reach methods that have no RolesAllowed of their own,
 * such as isSuperClient and checkTenantName; the other endpoints need resource-manager or super,
 * and the migration endpoint needs super.
 */
@Provider
@Stateless
@Path("/ResourceManager")
@Produces({ "application/json" })
@PermitAll
public class ResourceManagerImpl implements ResourceManager {
	private Log logger = LogFactory.getLog(getClass());

	@EJB
	private ResourceDAO resourceDAO;

	@EJB
	private IdentityManager identityManager;

	@EJB
	private PropertyResourceLoader propsLoader;

	// Used directly where queries or JDBC work don't go through ResourceDAO; its delegate is cast
	// to a Hibernate Session, so that cast fails under any other JPA provider.
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	// Top-level directory of macOS resource-fork entries; during unzip any entry whose normalized
	// path starts with it is skipped.
	private final static String APPLE_RESOURCE_FORK = "__MACOSX";

	@GET
	@Path("/")
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public ResourceFolder getRoot() throws Exception {
		return getRootInternal();
	}

	@Override
	public ResourceFolder getRootInternal() throws Exception {
		// On first access the client has no root, so one is created with the client's name, the
		// client for both owner arguments and a null parent, then linked to the client so later
		// calls take the else branch.
		ResourceFolder res = null;
		Client currentClient = identityManager.getCurrentClient();
		if (currentClient.getResourceFolder() == null) {
			res = resourceDAO.createFolder(currentClient.getName(), currentClient, currentClient, null); // root
			currentClient.setResourceFolder(res);
		} else {
			// TODO - possible performance penalty for getting all childs => provide filtering by parentId
			res = resourceDAO.getFolder(currentClient.getResourceFolder().getId());
		}
		return res;
	}

	@GET
	@Path("/{id}")
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public ResourceFolder getFolderContent(@PathParam("id") Long id) {
		return resourceDAO.getFolder(id);
	}

	/*
	 * For providing a cleaner interface, a root parent can be created using a root level method
	 * this peculiar method TODO Refactor
	 */
	@PUT
	@Path("/{name}/{parent}")
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public ResourceFolder createFolder(@PathParam("name") String name, @PathParam("parent") Long parent) throws Exception {
		Client currentClient = identityManager.getCurrentClient();
		// Name clashes are checked with exact, case-sensitive equals, so "Docs" and "docs" can
		// both exist under the same parent.
		ResourceFolder parentFolder = resourceDAO.get(ResourceFolder.class, parent);
		List<ResourceFolder> children = parentFolder.getChildren();
		if (children != null && !children.isEmpty()) {
			for (ResourceFolder child : children) {
				if (child.getName().equals(name)) {
					throw new GenericException("folderNameAlreadyExists");
				}
			}
		}

		return resourceDAO.createFolder(name, currentClient, currentClient, parent);
	}

	@PUT
	@Path("/{newParent}/{type}/{id}")
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public <R extends Object> R reArrange(@PathParam("newParent") Long newParent, @PathParam("type") String type,
			@PathParam("id") Long id) {
		ResourceFolder newFolder = resourceDAO.get(ResourceFolder.class, newParent);
		// The type path segment is mapped to an entity class by the DAO, so the same endpoint
		// moves either resources or folders.
		Object obj = resourceDAO.get(resourceDAO.clazz(type), id);

		if (newFolder != null) {
			if (obj instanceof Resource) {
				ResourceFolder currentFolder = ((Resource) obj).getFolder();
				// Moving a resource into its current folder changes nothing, and a resource with
				// no folder is not moved at all.
				if (currentFolder != null && currentFolder.getId() != newFolder.getId()) { // ignore the parent change for the same parent
					// protect license file - should not be moved
					if ("license.lic".equalsIgnoreCase(((Resource) obj).getName())) {
						throw new GenericException("You are not allowed to move a license file!");
					}
					// A resource in the target folder with the same name is removed from that
					// folder's file list and deleted, so the moved resource replaces it.
					Resource sameNameResource = (Resource) newFolder.get(((Resource) obj).getName());
					if (sameNameResource != null) { // a resource with the same name exists
						newFolder.getFiles().remove(sameNameResource);
						resourceDAO.remove(Resource.class, sameNameResource.getId());
					}
					((Resource) obj).setFolder(newFolder);
				}
			} else if (obj instanceof ResourceFolder) {
				// Unlike resources, a moved folder never overwrites: a sibling with the same name
				// in the target aborts the move.
				List<ResourceFolder> children = newFolder.getChildren();
				if (!children.isEmpty()) {
					for (ResourceFolder child : children) {
						if (child.getName().equals(((ResourceFolder) obj).getName())) {
							throw new GenericException("folderNameAlreadyExists");
						}
					}
				}
				((ResourceFolder) obj).setParent(newFolder);
			}
		}
		// The loaded entity is returned even when newParent does not resolve to a folder, in which
		// case it is unchanged.
		return (R) obj;
	}

	@POST
	@Path("/{type}/{name}/{id}")
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public <R extends Object> R rename(@PathParam("type") String type, @PathParam("name") String name, @PathParam("id") Long id)
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> clazz = resourceDAO.clazz(type);
		Object object = resourceDAO.get(clazz, id);
		boolean shouldReload = false;
		// check if same name exists in the folder!

		if (object instanceof Resource) {
			// The parent folder is loaded so the new name can be checked against its contents.
			ResourceFolder parentFolder = resourceDAO.get(ResourceFolder.class, ((Resource) object).getParentFolderId());
			String oldName = ((Resource) object).getName();
			// protect license file - should not be renamed
			if ("license.lic".equalsIgnoreCase(oldName)) {
				throw new GenericException("You are not allowed to rename a license file!");
			}

			// check if we're modifying the tim.properties => reload
			if (oldName.equalsIgnoreCase("tim.properties") || name.equalsIgnoreCase("tim.properties")) {
				shouldReload = true;
			}
			
			// check if name exists!
			Object obj = parentFolder.get(name);
			// Only a Resource result blocks the rename; any other result from get is ignored.
			if (obj instanceof Resource) {
				throw new GenericException("msgFileNameAlreadyExists");
			}
		} else {
			// Any object that is not a Resource is treated as a folder, and its new name is
			// checked case-sensitively against its siblings.
			ResourceFolder parentFolder = resourceDAO.get(ResourceFolder.class, ((ResourceFolder) object).getParentFolderId());
			List<ResourceFolder> children = parentFolder.getChildren();
			if (!children.isEmpty()) {
				for (ResourceFolder child : children) {
					if (child.getName().equals(name)) {
						throw new GenericException("folderNameAlreadyExists");
					}
				}
			}
		}

		// getDeclaredMethod finds only methods declared on the class itself, not inherited ones,
		// so the class from clazz(type) must declare setName(String); the name is trimmed, so "
		// a.txt " is stored as "a.txt".
		Method rename = clazz.getDeclaredMethod("setName", new Class<?>[] { String.class });
		rename.invoke(object, new Object[] { name.trim() });
		// TODO apologize to the user for the rudimentary reloading of the properties
		if (shouldReload) {
			// The reload runs after the new name is set but before the merge below.
			propsLoader.loadPropertiesResource("tim.properties");
		}

		// The merged instance returned by the DAO is what the caller receives.
		return (R) resourceDAO.merge(object);
	}

	@DELETE
	@Path("/{type}/{id}")
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public void remove(@PathParam("type") String type, @PathParam("id") Long id) {
		Class<?> clazz = resourceDAO.clazz(type);
		boolean shouldReload = false;
		// Only resources get the license and properties checks; folders go straight to the DAO
		// removal.
		if (clazz.equals(Resource.class)) {
			// When no resource has this id the checks are skipped and the DAO removal still runs.
			Resource rs = entityManager.find(Resource.class, id);
			if (rs != null) {
				// protect license file
				if ("license.lic".equalsIgnoreCase(rs.getName())) {
					throw new GenericException("You are not allowed to delete a license file!");
				}
				if (rs.getName().equalsIgnoreCase("tim.properties")) {
					shouldReload = true;
				}
			}

		}
		resourceDAO.remove(clazz, id);
		// TODO apologize to the user for the rudimentary reloading of the properties
		if (shouldReload) {
			// Deletion reloads through DefaultConfiguration.reloadProperties, while rename and
			// upload go through propsLoader.
			DefaultConfiguration.reloadProperties();
		}
	}

	@POST
	@Path("/{id}")
	@Consumes({ "multipart/form-data" })
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public void upload(@PathParam("id") Long id, @Context HttpServletRequest httpServletRequest, @Context ServletContext context) throws Exception {

		// Create a file upload handler backed by disk-based file items
		ServletFileUpload upload = getServletFileUpload(context);
		// Parse the request
		try {
			// A request larger than the cap set in getServletFileUpload makes parseRequest throw
			// SizeLimitExceededException, handled below.
			List<FileItem> listFileItems = upload.parseRequest(httpServletRequest);
			Iterator<FileItem> listIterator = listFileItems.iterator();
			while (listIterator.hasNext()) {
				FileItem fileItem = listIterator.next();
				// Process a file upload
				if (!fileItem.isFormField()) {
					String fileName = fileItem.getName();
					fileName = HttpHelper.normalizeFileName(fileName);
					
					byte[] content = fileItem.get();

					// FilenameUtils.getName keeps only the text after the last slash or backslash
					// of the normalized name, so a path sent by the browser never creates folders.
					String shortName = FilenameUtils.getName(fileName);

					// protect license file - should not be able to replace the license file with different name or delete it and
					// upload another
					if ("license.lic".equalsIgnoreCase(shortName)) {
						// Throwing here stops the loop, but files from earlier parts in the same
						// request are already stored.
						throw new GenericException("msgCannotUploadLicense");
					}

					// TODO if new content is bigger than entity's colDet length
					resourceDAO.createResource(shortName, id, content);

					// if we're replacing the tim.properties => reload
					if (shortName.equalsIgnoreCase("tim.properties")) {
						propsLoader.loadPropertiesResource("tim.properties");
					}
					// not needed anymore
					fileItem.delete();
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException raised while parsing or storing is only printed, and the
			// request then completes normally.
			e.printStackTrace();
		} catch (FileUploadBase.SizeLimitExceededException e) {
			// The configured value is in megabytes, matching the conversion in
			// getServletFileUpload.
			throw new GenericException("msgSizeLimitExceeded", "maxFileSize=" + DefaultConfiguration.getPropertyValue("resource-size-max"));
		}
	}

	@POST
	@Path("/unzip/{id}/{folderNameGot}/{encodingGot}")
	@RolesAllowed({ "resource-manager", "super" })
	@Override
	public void unzip(@PathParam("id") Long id, @PathParam("folderNameGot") String folderNameGot, @PathParam("encodingGot") String encodingGot)
			throws Exception {

		unzipInternal(id, folderNameGot, encodingGot);
	}

	@Override
	public void unzipInternal(@PathParam("id") Long id, String folderNameGot, String encodingGot) throws Exception {
		if (encodingGot == null) {
			// With no encoding given, entry names are decoded as UTF-8.
			encodingGot = "UTF-8";
		}

		Client currentClient = identityManager.getCurrentClient();
		Resource compressedResource = resourceDAO.get(Resource.class, id);
		InputStream input = new ByteArrayInputStream(compressedResource.getContent());
		// The charset decodes entry names; names that don't fit it make getNextEntry throw
		// IllegalArgumentException, reported below as msgWrongEncoding.
		ZipInputStream zis = new ZipInputStream(input, Charset.forName(encodingGot));
		String fileNamePath;
		// Archive-wide cap on stored files; folder entries and skipped fork entries are not
		// counted.
		int maxFiles = Integer.parseInt(DefaultConfiguration.getPropertyValue("zip-max-files"));
		int fileCount = 0;
		// Strips a trailing .zip in any case, so "Photos.ZIP" gives "Photos", while a name without
		// it stays unchanged.
		String rootName = StringUtils.removeEndIgnoreCase(compressedResource.getName(), ".zip");
		// The literal "currentFolder" as folder name means extracting beside the archive instead
		// of into a new subfolder.
		String extractInCurrentFolder = "currentFolder";

		if (StringUtils.isNotBlank(folderNameGot)) {
			rootName = folderNameGot;
		}

		ResourceFolder archiveRootFolder; // root of the unzipped archive

		// extract in the parent folder of the compressed file
		if (folderNameGot.equals(extractInCurrentFolder)) {
			archiveRootFolder = resourceDAO.getFolder(compressedResource.getParentFolderId());
		} else { // extract in a new subdirectory in the parent directory
			try {
				// Every failure of createFolder, including a sibling with the same name, is
				// reported as msgFolderNameAlreadyExists.
				archiveRootFolder = createFolder(rootName, compressedResource.getFolder().getId());
			} catch (Exception ex) {
				// unless a folder with this name exists
				throw new GenericException("msgFolderNameAlreadyExists");
			}
		}

		// write unzipped files incrementally to a temporary file
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// root directory of the zip archive!
				ResourceFolder currentFolder = archiveRootFolder;
				fileNamePath = entry.getName();

				// normalize the file name, so it is ok for windows
				fileNamePath = HttpHelper.normalizeFileName(fileNamePath);

				// ignore zip-ed apple resource forks
				if (fileNamePath.startsWith(APPLE_RESOURCE_FORK))
					continue;

				// For "a/b/c.txt" the parts are a, b and c.txt; for the folder entry "a/b/" split
				// drops the trailing empty part, giving a and b.
				String[] entryParts = fileNamePath.split("/");
				int entryPathLength = entryParts.length;
				boolean isFolderPath = fileNamePath.endsWith("/"); // when folder structure entry
				ResourceFolder folder = null;
				int partIndex = 0;

				for (String resourceName : entryParts) {
					// partIndex is incremented before the comparison, so the final part sees
					// partIndex equal to entryPathLength.
					boolean isLastPart = (++partIndex == entryPathLength);
					// check if the part of the path exist in the database

					folder = getFolder(currentClient.getId(), resourceName, currentFolder.getId());
					boolean folderExists = (folder != null);

					// A missing folder is created for every part of a folder entry and for every
					// non-final part of a file entry; the final part of a file entry never creates
					// a folder.
					if ((!folderExists && isFolderPath) || (!folderExists && !isFolderPath && !isLastPart)) { // if a folder
						// doesn't exist
						// it should be
						// created
						try {
							// If creation fails the exception is dropped and currentFolder stays
							// at the previous level, so later parts are placed there.
							currentFolder = createFolder(resourceName, currentFolder.getId());
						} catch (Exception ex) {
						}
					} else if (folder != null) {
						// This also applies to the last part of a file entry, so if a folder named
						// like the file exists, the file is stored inside that folder.
						currentFolder = folder;
					}

					if (!isFolderPath && isLastPart) { // last part -> the file name

						if (fileCount < maxFiles) {
							byte buffer[] = new byte[1024];

							int bufferSize = 1024;

							// Per-file limit in bytes, e.g. a configured 2 gives 2 * 1024 * 1024 =
							// 2097152.
							int maxSize = (Integer.parseInt(DefaultConfiguration.getPropertyValue("resource-size-max")) * 1024 * 1024);

							int count = 0, currentFileSize = 0;

							// Entry bytes are spooled to a temporary file while they are counted,
							// and read back into memory only if the size check passes.
							File tmpFile = File.createTempFile("unzip", null, new File(System.getProperty("java.io.tmpdir")));

							FileOutputStream fos = new FileOutputStream(tmpFile);
							BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);

							// stop reading before the resource file would exceed the max size
							while (currentFileSize + 1024 <= maxSize && (count = zis.read(buffer)) > 0) {
								bos.write(buffer, 0, count);
								currentFileSize += count;
							}

							bos.close();

							// if our file size is greater than the max size: delete it
							if ((currentFileSize + bufferSize) > maxSize) {
								tmpFile.delete();
								throw new GenericException("msgFileSizeExceeded");
							} else {
								// The file is stored in the folder reached by walking the entry's
								// path.
								resourceDAO.createResource(resourceName, currentFolder.getId(), Files.readAllBytes(tmpFile.toPath()));
								tmpFile.delete();
								fileCount++;
							}

						} else {
							// With maxFiles 100, the 101st file entry throws while the first 100
							// remain stored.
							throw new GenericException("msgTooManyFilesInZip", "maxFiles=" + String.valueOf(maxFiles));
						}
					}

				}

				// Closes the current entry so getNextEntry moves past any unread bytes.
				zis.closeEntry();
			}
		} catch (IllegalArgumentException e) {
			throw new GenericException("msgWrongEncoding");
		}

		zis.close();
	}

	/**
	 * @param context servlet context
	 * @return the servlet file upload
	 */
	@Override
	public ServletFileUpload getServletFileUpload(ServletContext context) {

		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Uploaded items smaller than this threshold stay in memory; larger ones are written to
		// the repository directory.
		factory.setSizeThreshold(Integer.parseInt(DefaultConfiguration.getPropertyValue("resource-size-treshold")));
		int iSizeMaxUpload = Integer.parseInt(DefaultConfiguration.getPropertyValue("resource-size-max")) * 1024 * 1024;
		// The context path is tried as a file-system path; if it is not an existing directory, the
		// factory keeps its default directory, java.io.tmpdir.
		String strTempDir = context.getContextPath();
		File tempDir = new File(strTempDir);
		if (tempDir.isDirectory())
			factory.setRepository(tempDir);
		ServletFileUpload upload = new ServletFileUpload(factory);
		// This caps the size of the whole request, not each file, e.g. a configured 5 gives
		// 5242880 bytes.
		upload.setSizeMax(iSizeMaxUpload);
		return upload;
	}

	@GET
	@Path("/isSuperClient")
	@Override
	public boolean isSuperClient() {
		Client superClient = identityManager.getSuperClient();
		// True only when the current client equals the client returned as the super client.
		return identityManager.getCurrentClient().equals(superClient);
	}

	/**
	 * Reads the old, not yet migrated content column of a resource.
	 */
	@Override
	public byte[] getDeprecatedResourceContentForMigration(final Long resourceId) {
		try {
			// Plain JDBC runs on the Session's connection to read the content column of
			// LOOM_RESOURCE directly.
			Session session = ((Session) entityManager.getDelegate());
			ReturningWork<byte[]> returningWork = new ReturningWork<byte[]>() {
				@Override
				public byte[] execute(Connection connection) throws SQLException {
					PreparedStatement pst = connection
							.prepareStatement("select d.content from LOOM_RESOURCE d  where d.id = ? ");
					pst.setLong(1, resourceId);
					ResultSet res = pst.executeQuery();
					if (res.next()) {
						Blob contentBlob = res.getBlob(1);
						// The blob length is cast to int, and JDBC Blob positions start at 1, so
						// this reads the whole blob.
						int blobLength = (int) contentBlob.length();
						return contentBlob.getBytes(1, blobLength);
					}
					// No row for the id yields null, and so does any exception below after its
					// stack trace is printed.
					return null;
				}
			};
			return session.doReturningWork(returningWork);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public ResourceFolder getFolder(Long clientId, String name, Long parentId) {
		ResourceFolder folder = null;
		// With a null parentId the query matches top-level folders; otherwise it matches children
		// of that parent.
		Query query = entityManager
				.createQuery("select d from "
						+ ResourceFolder.class.getSimpleName()
						+ " d where d.client.id = :clientId and d.name =:name and ((:parentId is null and d.parent.id is null) or d.parent.id = :parentId)");
		query.setParameter("name", name);
		query.setParameter("clientId", clientId);
		query.setParameter("parentId", parentId);
		try {
			// No match returns null, while more than one match becomes msgFolderNameUnique.
			folder = (ResourceFolder) query.getSingleResult();
		} catch (NonUniqueResultException e) {
			throw new GenericException("msgFolderNameUnique");
		} catch (NoResultException e) {

		}

		return folder;
	}

	/**
	 * Resolves a folder path starting at a root folder of the client.
	 */
	@Override
	public ResourceFolder getFolder(Long clientId, List<String> folders) {
		ResourceFolder childOfRoot = null;
		final int numberOfFolders = folders.size();
		int i = 0;
		// The first name must be a top-level folder of the client, and the list needs at least two
		// names since index 1 is read.
		final ResourceFolder root = getFolder(clientId, folders.get(0), null);

		Query query = entityManager.createQuery("select d from " + ResourceFolder.class.getSimpleName()
				+ " d where d.client.id = :clientId and d.name = :name and d.parent.id = :parentId");
		query.setParameter("clientId", clientId);
		query.setParameter("parentId", root.getId());
		query.setParameter("name", folders.get(++i));
		try {
			childOfRoot = (ResourceFolder) query.getSingleResult();
			// newList is the same list object, so the caller's list loses its first two names
			// here; for root/docs/img only img remains, and it is looked up under docs.
			List<String> newList = folders;
			newList.remove(1);
			newList.remove(0);
			if (numberOfFolders > 2) {
				for (int j = 0; j < newList.size(); j++) {
					Query q = entityManager
							.createQuery("select d from "
									+ ResourceFolder.class.getSimpleName()
									+ " d where d.client.id = :clientId and d.name = :name and d.parent.id = :parentId");
					q.setParameter("clientId", clientId);

					q.setParameter("parentId", childOfRoot.getId());
					q.setParameter("name", newList.get(j));
					// Each step descends one level; a missing name throws NoResultException, which
					// is not caught here and reaches the caller.
					childOfRoot = (ResourceFolder) q.getSingleResult();
				}
			}
			return childOfRoot;
		} catch (NonUniqueResultException e) {
			throw new GenericException("msgFolderNameUnique");
		}
	}

	/**
	 * Migrates old resource content into blob data entities.
	 * 
	 * @return migration status per resource id
	 */
	@GET
	@Path("/convertDeprecatedContentOfResource")
	@RolesAllowed({ "super" })
	@Override
	public Map<Long, String> convertDeprecatedContentOfResource() {
		Session session = ((Session) entityManager.getDelegate());
		Map<Long, byte[]> deprecatedContent = session.doReturningWork(new ReturningWork<Map<Long, byte[]>>() {
			@Override
			public Map<Long, byte[]> execute(Connection connection) throws SQLException {
				Map<Long, byte[]> result = new HashMap<Long, byte[]>();
				try {
					PreparedStatement pst = connection
							.prepareStatement("select d.id,d.content from LOOM_RESOURCE d  where d.content is not null and d.blobDataSmall_ID_ is null and  d.blobDataMedium_ID_ is null and  d.blobDataLarge_ID_ is null ");
					ResultSet res = pst.executeQuery();
					// All matching contents are loaded into memory at once before any are
					// converted.
					while (res.next()) {
						Long resourceId = res.getLong(1);
						Blob contentBlob = res.getBlob(2);
						int blobLength = (int) contentBlob.length();
						byte[] blobAsBytes = contentBlob.getBytes(1, blobLength);
						result.put(resourceId, blobAsBytes);
					}
					return result;
				} catch (SQLException e) {
					throw new GenericException(
							"Something went wrong while database search of resource contents for migration. Maybe there is no old content to migrate");
				}

			}
		});
		logger.info("Resources to migrate " + deprecatedContent.size());
		Map<Long, String> statusMap = new HashMap<Long, String>();
		for (Map.Entry<Long, byte[]> resourceContent : deprecatedContent.entrySet()) {
			Resource existingResource = entityManager.find(Resource.class, resourceContent.getKey());
			// The resource builds the BlobData from its legacy bytes, which is then persisted in
			// the current transaction.
			BlobData convertedResourceBlob = existingResource.createBlobData(resourceContent.getValue());
			entityManager.persist(convertedResourceBlob);
			String status = existingResource.getName() + " client(" + existingResource.getClient().getName() + ") migrated";
			// The status map is keyed by resource id, with a message naming the resource and its
			// client.
			statusMap.put(resourceContent.getKey(), status);
			logger.info(existingResource.getId() + " " + status);
		}
		return statusMap;
	}

	@Override
	@GET
	@Path("/checkTenantName/{tenantName}")
	public boolean checkTenantName(@PathParam("tenantName") String tenantNameGot) {
		String tenantName = identityManager.getCurrentClient().getName();
		// Case-sensitive comparison of the current client's name with the path value.
		return tenantName.equals(tenantNameGot);
	}
}
