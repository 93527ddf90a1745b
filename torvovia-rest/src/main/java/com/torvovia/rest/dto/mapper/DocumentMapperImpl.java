/*
 * Implements DocumentMapper by copying a document's name, id, audit, permission, lock, size,
 * content type, versioning, comment and storage fields into a DocumentDTO. It then runs
 * processOtherProperties to add the parent reference. Creation and modification users and the
 * parent folder go to the injected SimpleMapper.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.dms.entities.Document;
import com.torvovia.rest.dto.DocumentDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class DocumentMapperImpl implements DocumentMapper {

    /**
     * Set by CDI. mapDocument uses it for every non-null document, so the class must come from the
     * container.
     */
    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public DocumentDTO mapDocument(Document document) {
        if ( document == null ) {
            return null;
        }

        DocumentDTO documentDTO = new DocumentDTO();

        documentDTO.setName( document.getName() );
        documentDTO.setId( document.getId() );
        documentDTO.setCreationTimeStamp( document.getCreationTimeStamp() );
        documentDTO.setLastModificationTimeStamp( document.getLastModificationTimeStamp() );
        documentDTO.setCreationUser( simpleMapper.mapSimpleIdentity(document.getCreationUser() ) );
        documentDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity(document.getLastModificationUser()) );
        documentDTO.setParentFolder( simpleMapper.mapSimple(document.getParentFolder() ) );
        documentDTO.setCanUpdate( document.isCanUpdate() );
        documentDTO.setCanDelete( document.isCanDelete() );
        documentDTO.setLocked( document.isLocked() );
        documentDTO.setDocSize( document.getDocSize() );
        documentDTO.setContentType( document.getContentType() );
        documentDTO.setVersioned( document.isVersioned() );
        documentDTO.setTextComment( document.getTextComment() );
        documentDTO.setStorage( document.getStorage() );

        // Must follow the null check and field copy above. The default method reads the document's
        // parent directly, relying on that check, and it is the only place documentParent gets
        // set.
        processOtherProperties(document, documentDTO);

        return documentDTO;
    }

    @Override
    public List<DocumentDTO> mapDocuments(List<Document> documentList) {
        // A null list gives null. Each element, null included, goes through mapDocument, so
        // parents are filled per document in input order.
        if ( documentList == null ) {
            return null;
        }

        List<DocumentDTO> list = new ArrayList<DocumentDTO>( documentList.size() );
        for ( Document document : documentList ) {
            list.add( mapDocument( document ) );
        }

        return list;
    }
}
