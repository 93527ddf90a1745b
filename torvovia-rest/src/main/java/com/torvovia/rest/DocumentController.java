/*
 * Serves the document store as a REST resource under /documents: temporary folders, an entity's
 * folder tree, and deleting, renaming, commenting on and moving documents and folders. Apart from
 * the tmp-folder calls, each operation names its owning entity through the className and id query
 * parameters, marked @Required, and passes them to DocumentManager with the target id. The
 * tmp-folder calls go instead to ProcessInstanceManager. Folder entities are returned as
 * FolderDTOs built by FolderMapper, while delete and update calls return no body.
 */
package com.torvovia.rest;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.annotations.PATCH;
import com.torvovia.rest.annotations.Required;
import com.torvovia.rest.dto.FolderDTO;
import com.torvovia.rest.dto.mapper.FolderMapper;
import com.torvovia.rest.vm.CreateSubFolderVM;
import com.torvovia.rest.vm.UpdateDMSEntity;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.StringUtils;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@Path("/documents")
@Produces("application/json")
@Consumes("application/json")
@SecurityDomain("loom")
@Interceptors(ContextHolderInterceptor.class)
public class DocumentController {

    @EJB
    private DocumentManager documentManager;

    @Inject
    private FolderMapper folderMapper;

    @EJB
    private ProcessInstanceManager processInstanceManager;

    @POST
    @Path("/tmpfolder")
    @ApiOperation(value = "Create a tmp-folder.")
    public FolderDTO createTmpFolder() {
        // The tmp-folder is created by the process instance manager, not DocumentManager, and only
        // its mapped DTO, carrying the new id, is returned; removeTmpFolder takes that id.
        Folder folder = processInstanceManager.createTmpFolder();
        return folderMapper.mapFolder(folder);
    }

    @DELETE
    @Path("/tmpfolder/{id}")
    @ApiOperation(value = "Delete the given tmp-folder.")
    public void removeTmpFolder(@ApiParam("ID of the tmp-folder") @PathParam("id") Long id) {
        // Unlike the other delete endpoints, no entity className or id is asked for; only the
        // tmp-folder id is passed on.
        processInstanceManager.removeTmpFolder(id);
    }

    @GET
    @Path("/folder")
    @ApiOperation(value = "Get the root folder for the given entity containing subfolders and documents (possible recursive!)")
    public FolderDTO getRootFolder(@ApiParam("ClassName of the entity") @QueryParam("className") @Required String className,
                                   @ApiParam("ID of the entity") @QueryParam("id") @Required Long entityId) {
        // The manager builds the folder tree for the entity named by className and id, and
        // FolderMapper turns its root Folder into the response DTO.
        Folder folder = documentManager.getFolderTreeByEntity(className, entityId);
        return folderMapper.mapFolder(folder);
    }

    @POST
    @Path("/folder")
    @ApiOperation(value = "Create a subfolder for the given entity inside the given folder!")
    public FolderDTO createSubFolder(@ApiParam("ClassName of the entity") @QueryParam("className") @Required String className,
                                     @ApiParam("ID of the entity") @QueryParam("id") @Required Long entityId,
                                     @ApiParam(value = "The folder data", required = true) @Valid CreateSubFolderVM createSubFolderVM) {
        // Parent folder id and name come from the request body, the owning entity from the query
        // string, and all four reach the manager in one call.
        Folder folder = documentManager.createSubFolderByEntity(createSubFolderVM.getParentFolderId(), createSubFolderVM.getName(), className, entityId);
        return folderMapper.mapFolder(folder);
    }

    @DELETE
    @Path("/{id}")
    @ApiOperation(value = "Delete a specific document for the given entity.")
    public void deleteDocument(@ApiParam("ClassName of the entity") @QueryParam("className") @Required String className,
                               @ApiParam("ID of the entity") @QueryParam("id") @Required Long entityId,
                               @ApiParam("ID of the document") @PathParam("id") Long id) {
        // The entity's className and id are passed along with the document id from the path.
        documentManager.removeDocumentByEntity(id, className, entityId);
    }

    @DELETE
    @Path("/folder/{id}")
    @ApiOperation(value = "Delete a specific folder for the given entity.")
    public void deleteFolder(@ApiParam("ClassName of the entity") @QueryParam("className") @Required String className,
                             @ApiParam("ID of the entity") @QueryParam("id") @Required Long entityId,
                             @ApiParam("ID of the folder") @PathParam("id") Long id) {
        // Same pattern as deleteDocument, with the folder id from the path.
        documentManager.removeFolderByEntity(id, className, entityId);
    }

    @PATCH
    @Path("/{id}")
    @ApiOperation(value = "Rename or move a specific document for the given entity.")
    public void updateDocument(@ApiParam("ClassName of the entity") @QueryParam("className") @Required String className,
                               @ApiParam("ID of the entity") @QueryParam("id") @Required Long entityId,
                               @ApiParam("ID of the document") @PathParam("id") Long id,
                               @ApiParam(value = "The update data", required = true) @Valid UpdateDMSEntity updateDMSEntity) {

        // Each patch field is applied on its own: a non-blank name renames, a non-blank comment
        // sets the comment, a non-null targetFolderId moves. Blank or missing fields are skipped,
        // so a body holding only targetFolderId just moves the document, and a body with a name
        // and a target renames first, then moves.
        if (StringUtils.isNotBlank(updateDMSEntity.getName())) {
            documentManager.renameDocumentByEntity(id, updateDMSEntity.getName(), className, entityId);
        }

        if (StringUtils.isNotBlank(updateDMSEntity.getComment())) {
            // Unlike the rename and move calls, the comment call gets only the document id,
            // without className or entityId.
            documentManager.setDocumentComment(id, updateDMSEntity.getComment());
        }

        if (updateDMSEntity.getTargetFolderId() != null) {
            documentManager.moveDocumentByEntity(id, updateDMSEntity.getTargetFolderId(), className, entityId);
        }

    }

    @PATCH
    @Path("/folder/{id}")
    @ApiOperation(value = "Rename or move a specific folder for the given entity.")
    public void udateFolder(@ApiParam("ClassName of the entity") @QueryParam("className") @Required String className,
                            @ApiParam("ID of the entity") @QueryParam("id") @Required Long entityId,
                            @ApiParam("ID of the folder") @PathParam("id") Long id,
                            @ApiParam(value = "The update data", required = true) @Valid UpdateDMSEntity updateDMSEntity) {

        // Folders accept only a name and a target folder, and no comment is read. Example: name
        // "A" with targetFolderId 7 renames the folder to A, then moves it under folder 7.
        if (StringUtils.isNotBlank(updateDMSEntity.getName())) {
            documentManager.renameFolderByEntity(id, updateDMSEntity.getName(), className, entityId);
        }

        if (updateDMSEntity.getTargetFolderId() != null) {
            documentManager.moveFolderByEntity(id, updateDMSEntity.getTargetFolderId(), className, entityId);
        }
    }
}
