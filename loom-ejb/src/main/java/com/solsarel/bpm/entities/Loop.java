/*
 * Defines a NodeInstance subtype, identified by the discriminator value LOOP, that holds the node
 * instances belonging to it. Both constructors pass straight through to NodeInstance.
 */
package com.solsarel.bpm.entities;

import java.util.Calendar;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@DiscriminatorValue("LOOP")
@XmlRootElement
public class Loop extends NodeInstance {
    private static final long serialVersionUID = -8849349215339869845L;

    private Set<NodeInstance> nodeInstance;

    public Loop() {
	super();
    }

    public Loop(Long idGot, String strNameGot, Long countBlogEntries,
	    Calendar realStart, int escalationStatus) {
	super(idGot, strNameGot, countBlogEntries, realStart, escalationStatus);
    }

    /**
     * This is the inverse side, mapped by NodeInstance's loop property. Membership is stored only
     * through each NodeInstance's loop reference, not by changing this set.
     */
    @OneToMany(mappedBy = "loop")
    public Set<NodeInstance> getNodeInstances() {
	return nodeInstance;
    }

    public void setNodeInstances(Set<NodeInstance> nodeInstance) {
	this.nodeInstance = nodeInstance;
    }
}
