/*
 * Group entity in the single-table identity hierarchy with discriminator GROUP, extending
 * IdentityComposite so members and sub-identities can hang below it. Beyond the inherited tree and
 * role set it carries a free-text type, one Role, a UserProfile, a phone number and a lazily
 * loaded many-to-many list of jBPM process definitions. Two named queries look groups up per
 * client. Both skip archived rows, and callers bind the clientGot parameter, plus groupGot for the
 * name lookup.
 */
package com.solsarel.identity.entities;

import com.solsarel.util.annotations.Label;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.BatchSize;
import org.jbpm.graph.def.ProcessDefinition;

@Entity
@DiscriminatorValue("GROUP")
@XmlRootElement
@NamedQueries({@NamedQuery(name = "group.by.name.and.client", query = "select g from Group g where g.archive = false AND g.name = :groupGot AND g.client = :clientGot"),
        @NamedQuery(name = "groups.by.client", query = "select g from Group g where g.archive = false AND g.client = :clientGot")

})
@BatchSize(size = 10)
public class Group extends IdentityComposite {

    private static final long serialVersionUID = -7304178133317091174L;
    private String type;
    private Role role;
    private UserProfile userProfile;
    private String phone;
    private List<ProcessDefinition> processDefinitionList;

    @Label(de = "Art", en = "Type")
    public String getType() {
            return type;
    }

    public void setType(String type) {
            this.type = type;
    }

    // A single many-to-one role, kept apart from the role set inherited from IdentityComposite.
    @ManyToOne
    @Label(de = "Rolle", en = "Role")
    public Role getRole() {
            return role;
    }

    public void setRole(Role roleGot) {
            this.role = roleGot;
    }

    @ManyToOne
    @XmlTransient
    @Label(de = "Profil", en = "Profile")
    public UserProfile getUserProfile() {
            return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
            this.userProfile = userProfile;
    }

    @Column(name = "phone", nullable = true)
    @Label(de = "Telefonnummer", en = "Phone Number")
    public String getPhone() {
            return phone;
    }

    public void setPhone(String phone) {
            this.phone = phone;
    }

    /**
     * Process definitions assigned to the group
     */
    @XmlTransient
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "LOOM_PROCDEF_REPO_GROUP", joinColumns = @JoinColumn(name = "GROUP_ID_", nullable = false, updatable = true),
            inverseJoinColumns = @JoinColumn(name = "GROUP_PROCDEF_ID_", nullable = false, updatable = true))

    public List<ProcessDefinition> getProcessDefinitionList() {
            return processDefinitionList;
    }

    public void setProcessDefinitionList(List<ProcessDefinition> processDefinitionList) {
            this.processDefinitionList = processDefinitionList;
    }
}
