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

	<R> R reArrange(Long newParent, String type, Long id);

	<R> R rename(String type, String name, Long id)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException;

	void remove(String type, Long id);

	void upload(Long folderId, HttpServletRequest request,
			ServletContext servletContext) throws Exception;

	/**
	 * Unzips the stored file with the given id into the named folder, reading it in the given encoding.
	 */
	void unzip(Long id, String folderName, String encoding)
			throws Exception;

	void unzipInternal(Long id, String folderName, String encoding)
			throws Exception;

	boolean isSuperClient();

	byte[] getDeprecatedResourceContentForMigration(Long resourceId);

	/**
	 * Looks a folder up by client, name and parent folder id; the overload below follows a
	 * list of path segments instead.
	 */
	ResourceFolder getFolder(Long clientId, String name,
			Long parentId);

	ResourceFolder getFolder(Long tenantId, List<String> path);

	Map<Long, String> convertDeprecatedContentOfResource();

	ServletFileUpload getServletFileUpload(ServletContext servletContext);
	
	boolean checkTenantName(String tenantName);
}
