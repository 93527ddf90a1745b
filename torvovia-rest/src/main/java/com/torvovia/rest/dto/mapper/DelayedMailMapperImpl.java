/*
 * Implements DelayedMailMapper by copying each stored mail's addresses, content, format, subject,
 * send and block data and linked business object reference into a DelayedMailDTO, one setter per
 * field. The sending and blocking users are the only values passed to the injected SimpleMapper.
 * mapDelayedMails applies mapDelayedMail to each element in order.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.mail.entities.DelayedMail;
import com.torvovia.rest.dto.DelayedMailDTO;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class DelayedMailMapperImpl implements DelayedMailMapper {

    /**
     * Injected by CDI into the single application-scoped instance. Constructing the class directly
     * leaves this null, which fails at the sent-user mapping of any non-null mail.
     */
    @Inject
    private SimpleMapper simpleMapper;

    @Override
    public DelayedMailDTO mapDelayedMail(DelayedMail delayedMail) {
        // Null in gives null out, so a list holding null entries yields null DTOs at the same
        // positions.
        if ( delayedMail == null ) {
            return null;
        }

        DelayedMailDTO delayedMailDTO = new DelayedMailDTO();

        delayedMailDTO.setId( delayedMail.getId() );
        delayedMailDTO.setCreationTimeStamp( delayedMail.getCreationTimeStamp() );
        delayedMailDTO.setLastModificationTimeStamp( delayedMail.getLastModificationTimeStamp() );
        delayedMailDTO.setMailTo( delayedMail.getMailTo() );
        delayedMailDTO.setMailCc( delayedMail.getMailCc() );
        delayedMailDTO.setMailBcc( delayedMail.getMailBcc() );
        delayedMailDTO.setReplyTo( delayedMail.getReplyTo() );
        delayedMailDTO.setContent( delayedMail.getContent() );
        delayedMailDTO.setInHtml( delayedMail.isInHtml() );
        delayedMailDTO.setContentType( delayedMail.getContentType() );
        delayedMailDTO.setEncoding( delayedMail.getEncoding() );
        delayedMailDTO.setSubject( delayedMail.getSubject() );
        // Sent and block users are mapped as identities while their times are copied as-is, so
        // each user and its time are converted independently of each other.
        delayedMailDTO.setSentUser(simpleMapper.mapSimpleIdentity(delayedMail.getSentUser()));
        delayedMailDTO.setSentTime( delayedMail.getSentTime() );
        delayedMailDTO.setBlockUser(simpleMapper.mapSimpleIdentity(delayedMail.getBlockUser()));
        delayedMailDTO.setBlockTime( delayedMail.getBlockTime() );
        delayedMailDTO.setResends( delayedMail.getResends() );
        delayedMailDTO.setBusinessObjectClass( delayedMail.getBusinessObjectClass() );
        delayedMailDTO.setBusinessObjectId( delayedMail.getBusinessObjectId() );

        return delayedMailDTO;
    }

    @Override
    public List<DelayedMailDTO> mapDelayedMails(List<DelayedMail> delayedMails) {
        // A null list returns null rather than an empty list. The result is presized to the input
        // length and keeps its order.
        if ( delayedMails == null ) {
            return null;
        }

        List<DelayedMailDTO> list = new ArrayList<DelayedMailDTO>( delayedMails.size() );
        for ( DelayedMail delayedMail : delayedMails ) {
            list.add( mapDelayedMail( delayedMail ) );
        }

        return list;
    }
}
