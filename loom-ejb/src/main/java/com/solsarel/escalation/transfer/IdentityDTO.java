/*
 * Flattens an Identity into an id and a display name, prefixing "User: " or "Group: " by subtype;
 * any other subtype keeps the bare tree node name.
 */
package com.solsarel.escalation.transfer;

import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;

public class IdentityDTO {
    public long id;
    public String name;
    public Boolean active;

    public IdentityDTO(Identity identity, boolean withActive){
        this.id = identity.getId();
        this.name = identity.getTreeNodeName();
        if(identity instanceof User){
            this.name = "User: " + this.name;
        }else if(identity instanceof Group){
            this.name = "Group: " + this.name;
        }
        // active stays null unless requested, and is then true when the identity has any
        // escalation model.
        if(withActive){
            this.active = !identity.getEscalationModels().isEmpty();
        }

    }
}
