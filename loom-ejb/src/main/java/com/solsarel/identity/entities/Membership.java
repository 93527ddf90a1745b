/*
 * Membership is itself an identity row (discriminator MEMBERSHIP): it links one User to the
 * composite held in the inherited parent field, usually a Group. The named query returns the
 * parents of all memberships of a user, sorted by parent priority. Equality uses parent and user
 * names. On each update, executePreUpdate rewrites the inherited unique constraint value to
 * "userId-parentId-className", so two memberships of the same user in the same parent clash in the
 * database once both have been updated. The inherited children list is marked deprecated and
 * transient here.
 */
package com.solsarel.identity.entities;

import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.List;
import java.util.UUID;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PreUpdate;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.BatchSize;

@Entity
@DiscriminatorValue(value = "MEMBERSHIP")
@XmlRootElement
@BatchSize(size = 10)
@NamedQueries({ @NamedQuery(name = "membership.parent.by.user", query = "select mem.parent from Membership mem where mem.user = :userGot ORDER BY mem.parent.priority") })
public class Membership extends IdentityComposite {

    private static final long serialVersionUID = 9115034978664251933L;
    private User user;

    /**
     * Get Membership parent as Group
     *
     * @return the parent entity of the Membership as a Group Object
     */
    @Transient
    @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
    public Group getGroup() {
        if (super.getParent() != null) {
            return (Group) super.getParent();
        } else {
            return null;
        }
    }

    /**
     * Two memberships are equal when their parent names and user names match
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Membership) {
            Membership mem = (Membership) obj;
            try {
                if (this.getParent().getName().equals(mem.getParent().getName())
                        && this.getUser().getName().equals(mem.getUser().getName())) {
                    return true;
                } else {
                    return false;
                }
            } catch (NullPointerException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    // Relies on the parent's and user's own toString, so a missing side prints as "null".
    @Override
    public String toString() {
        return getParent() + " - " + getUser();
    }

    @ManyToOne
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    // Marked transient in this subclass, so the inherited children association is not mapped for
    // memberships.
    @Deprecated
    @Transient
    @Override
    public List<IdentityComposite> getChildren() {
        return super.getChildren();
    }

    @Deprecated
    @Override
    public void setChildren(List<IdentityComposite> children) {
        super.setChildren(children);
    }

    @Override
    public void setStrUserParentDiscriminatorConstraint(String strUserParentDiscriminatorConstraint) {
        this.strUserParentDiscriminatorConstraint = strUserParentDiscriminatorConstraint;

    }

    /**
     * Builds the unique constraint value from user, parent and class, or a
     * random one when no user is set
     */
    @PreUpdate
    public void executePreUpdate() {
        if (getUser() != null) {
            setStrUserParentDiscriminatorConstraint("" + this.getUser().getId() + "-" + this.getParent().getId() + "-"
                    + this.getClass().getName());
        } else {
            super.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_");
        }
    }

}
