/*
 * Maps BlogArticle entities to NoteDTOs. It copies id, content and creation time, reduces client,
 * users and parent folder through SimpleMapper, then calls the interface's processOtherProperties
 * hook to fill in the target.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.blog.entities.BlogArticle;
import com.torvovia.rest.dto.NoteDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class NoteMapperImpl implements NoteMapper {

    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public NoteDTO mapBlogArticle(BlogArticle blogArticle) {
        if ( blogArticle == null ) {
            return null;
        }

        NoteDTO noteDTO = new NoteDTO();

        noteDTO.setId( blogArticle.getId() );
        noteDTO.setContent( blogArticle.getContent() );
        noteDTO.setClient( simpleMapper.mapSimpleClient( blogArticle.getClient() ) );
        noteDTO.setCreationUser( simpleMapper.mapSimpleIdentity( blogArticle.getCreationUser() ) );
        noteDTO.setLastModificationUser( simpleMapper.mapSimpleIdentity( blogArticle.getLastModificationUser() ) );
        noteDTO.setParentFolder( simpleMapper.mapSimple( blogArticle.getParentFolder() ) );
        noteDTO.setCreationTimeStamp( blogArticle.getCreationTimeStamp() );

        // The hook must run after the copies above and only for a non-null article, because it
        // dereferences blogArticle without a null check.
        processOtherProperties( blogArticle, noteDTO );

        return noteDTO;
    }

    @Override
    public List<NoteDTO> mapBlogArticles(List<BlogArticle> blogArticles) {
        if ( blogArticles == null ) {
            return null;
        }

        // Order is kept; a null article yields a null entry and never reaches the hook.
        List<NoteDTO> list = new ArrayList<NoteDTO>( blogArticles.size() );
        for ( BlogArticle blogArticle : blogArticles ) {
            list.add( mapBlogArticle( blogArticle ) );
        }

        return list;
    }
}
