/*
 * Declares single and list conversions from DelayedMail entities to DelayedMailDTO as a
 * CDI-managed MapStruct mapper that relies on SimpleMapper for nested values.
 */
package com.torvovia.rest.dto.mapper;

import com.solsarel.mail.entities.DelayedMail;
import com.torvovia.rest.dto.DelayedMailDTO;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(
        componentModel = "cdi",
        uses = {
                SimpleMapper.class
        }
)
public interface DelayedMailMapper {

    DelayedMailDTO mapDelayedMail(DelayedMail delayedMail);

    List<DelayedMailDTO> mapDelayedMails(List<DelayedMail> delayedMails);
}
