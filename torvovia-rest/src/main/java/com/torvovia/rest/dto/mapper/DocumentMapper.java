/*
 * Declares single and list conversions from documents to DocumentDTO, plus a step that fills the
 * DTO's parent reference after the field-by-field copy.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.base.BasicEntity;
import com.solsarel.dms.entities.Document;
import com.torvovia.rest.dto.DocumentDTO;
import com.torvovia.rest.dto.SimpleDTO;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;

@Mapper(
        componentModel = "cdi",
        uses = {
                SimpleMapper.class
        }
)
public interface DocumentMapper {

    // The parent is left out of the automatic copy because it must first be checked for
    // BasicEntity. processOtherProperties sets it instead.
    @Mapping(target = "documentParent", source = "documentParent", ignore=true)
    DocumentDTO mapDocument(Document document);

    List<DocumentDTO> mapDocuments(List<Document> documentList);

    // Runs after the field copy. When the parent is a BasicEntity, it becomes a SimpleDTO with the
    // entity's id, its name as label and its class name as entity, so a parent named Reports gives
    // the label Reports. Any other parent, or none, leaves documentParent unset.
    @AfterMapping
    default void processOtherProperties( Document document, @MappingTarget DocumentDTO documentDTO) {
        if(document.getDocumentParent() instanceof  BasicEntity && documentDTO != null) {
            BasicEntity basicEntity = (BasicEntity) document.getDocumentParent();
            SimpleDTO simpleDTO = new SimpleDTO();
            simpleDTO.setId(basicEntity.getId());
            simpleDTO.setLabel(basicEntity.getName());
            simpleDTO.setEntity(basicEntity.getClassName());
            documentDTO.setDocumentParent(simpleDTO);
        }
    }
}
