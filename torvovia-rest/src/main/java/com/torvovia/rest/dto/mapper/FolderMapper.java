/*
 * Declares the folder mapping as a CDI bean that reuses SimpleMapper and DocumentMapper.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.base.entities.Folder;
import com.torvovia.rest.dto.FolderDTO;

import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class, DocumentMapper.class })
public interface FolderMapper {

    FolderDTO mapFolder(Folder folder);

}
