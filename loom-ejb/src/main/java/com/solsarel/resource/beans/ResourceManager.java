package com.solsarel.resource.beans;

import com.solsarel.resource.entities.ResourceFolder;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Local business interface for the resource tree; most calls identify folders and resources by
 * their database ids.
 */
@Local
public interface ResourceManager {

	ResourceFolder getRoot() throws Exception;

	ResourceFolder getRootInternal() throws Exception;

	ResourceFolder getFolderContent(Long folderId);

	/**
	 * Takes the new folder's name and the id of the folder it goes under.
	 */
	ResourceFolder createFolder(String name, Long parentId) throws Exception;

	<R> R reArrange(Long folderId, String arrangement, Long resourceId);

	<R> R rename(String oldName, String newName, Long resourceId)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException;

	void remove(String name, Long resourceId);

	void upload(Long folderId, HttpServletRequest request,
			ServletContext servletContext) throws Exception;

	/**
	 * Unzips the stored file with the given id, scoped by tenant name and resource package.
	 */
	void unzip(Long fileId, String tenantName, String resourcePackage)
			throws Exception;

	void unzipInternal(Long fileId, String tenantName, String resourcePackage)
			throws Exception;

	boolean isSuperClient();

	byte[] getDeprecatedResourceContentForMigration(Long resourceId);

	/**
	 * Looks a folder up by tenant, resource package and folder id; the overload below follows a
	 * list of path segments instead.
	 */
	ResourceFolder getFolder(Long tenantId, String resourcePackage,
			Long folderId);

	ResourceFolder getFolder(Long tenantId, List<String> path);

	Map<Long, String> convertDeprecatedContentOfResource();

	ServletFileUpload getServletFileUpload(ServletContext servletContext);
	
	boolean checkTenantName(String tenantName);
}
