/*
 * Local EJB contract for escalation models: it lists active users and identities as DTOs, reads an
 * identity's models, creates, updates and deletes models, and adds or removes recipient users by
 * id.
 */
package com.solsarel.escalation.beans;

import com.solsarel.escalation.entities.EscalationModel;
import com.solsarel.escalation.transfer.EscalationModelDTO;
import com.solsarel.escalation.transfer.IdentityDTO;

import java.util.List;

import javax.ejb.Local;

@Local
public interface EscalationModelManager {

    List<IdentityDTO> getAllUsers();

    List<IdentityDTO> getAllIdentities();

    List<EscalationModel> getByUser(long identityId);

    /**
     * Only createModel declares a checked exception.
     */
    EscalationModel createModel(EscalationModelDTO modelDTO) throws Exception;

    EscalationModel updateModel(EscalationModelDTO modelDTO);

    EscalationModel deleteModel(long modelId);

    EscalationModel addRecipient(long modelId, long userId);

    EscalationModel deleteRecipient(long modelId, long userId);

}
