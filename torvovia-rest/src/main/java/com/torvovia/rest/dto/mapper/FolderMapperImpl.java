/*
 * Builds a FolderDTO tree from a Folder. Scalar fields are copied, audit users and the parent
 * folder are reduced through SimpleMapper, documents go through DocumentMapper, and child folders
 * recurse back into mapFolder.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.base.entities.Folder;
import com.torvovia.rest.dto.FolderDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class FolderMapperImpl implements FolderMapper {

    @Inject
    private SimpleMapper simpleMapper;
    @Inject
    private DocumentMapper documentMapper;

    @Override
    public FolderDTO mapFolder( Folder folder ) {
        if ( folder == null ) {
            return null;
        }

        FolderDTO folderDTO = new FolderDTO();

        folderDTO.setName( folder.getName() );
        folderDTO.setId( folder.getId() );
        folderDTO.setCreationTimeStamp( folder.getCreationTimeStamp() );
        folderDTO.setLastModificationTimeStamp( folder.getLastModificationTimeStamp() );
        folderDTO.setCreationUser( simpleMapper.mapSimpleIdentity( folder.getCreationUser() ) );
        folderDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity( folder.getLastModificationUser() ) );
        // The parent is reduced through mapSimple rather than mapFolder, so it is not expanded
        // here.
        folderDTO.setParentFolder( simpleMapper.mapSimple( folder.getParentFolder() ) );
        folderDTO.setDocuments( documentMapper.mapDocuments( folder.getDocuments() ) );
        // The folder tree must be acyclic, because each child is mapped through mapFolder and its
        // own children in turn; recursion depth equals tree depth.
        folderDTO.setFolders( folderListToFolderDTOList( folder.getFolders() ) );
        folderDTO.setLocked( folder.isLocked() );

        return folderDTO;
    }

    protected List<FolderDTO> folderListToFolderDTOList( List<Folder> list ) {
        if ( list == null ) {
            return null;
        }

        // A null children list stays null and an empty one stays empty; a null child becomes a
        // null entry.
        List<FolderDTO> list1 = new ArrayList<FolderDTO>( list.size() );
        for ( Folder folder : list ) {
            list1.add( mapFolder( folder ) );
        }

        return list1;
    }
}
