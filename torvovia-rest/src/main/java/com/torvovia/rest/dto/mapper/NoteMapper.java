/*
 * Declares mappings from BlogArticle to NoteDTO as a CDI bean. It adds an after-mapping hook that
 * sets the DTO's target from the article's blog parent.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.base.BasicEntity;
import com.solsarel.blog.entities.BlogArticle;
import com.torvovia.rest.dto.NoteDTO;
import com.torvovia.rest.dto.SimpleDTO;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;

@Mapper(componentModel = "cdi", uses = { SimpleMapper.class })
public interface NoteMapper {

    NoteDTO mapBlogArticle(BlogArticle blogArticle);

    List<NoteDTO> mapBlogArticles(List<BlogArticle> blogArticles);

    @AfterMapping
    default void processOtherProperties(BlogArticle blogArticle, @MappingTarget NoteDTO noteDTO) {
        // Only a parent that is a BasicEntity becomes a target, carrying its id, its name as label
        // and its class name as entity. Any other parent, or null, leaves the target unset.
        if ( blogArticle.getBlogParent() instanceof BasicEntity && noteDTO != null ) {
            BasicEntity target = (BasicEntity) blogArticle.getBlogParent();
            SimpleDTO dto = new SimpleDTO();
            dto.setId(target.getId());
            dto.setLabel(target.getName());
            dto.setEntity(target.getClassName());
            noteDTO.setTarget(dto);
        }
    }

}
