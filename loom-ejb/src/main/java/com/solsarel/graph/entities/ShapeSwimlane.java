package com.solsarel.graph.entities;

import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.ForeignKey;
import org.jbpm.taskmgmt.def.Swimlane;

/**
 * The entity class for shape swimlane entity.
 * 
 * @see BasicShape
 */

@Entity
@DiscriminatorValue("CANVASSWIMLANE")
@XmlRootElement
public class ShapeSwimlane extends BasicShape {

    /**
     * Default serial version id.
     */
    private static final long serialVersionUID = -5675826063744789405L;

    /** The swimlane. */
    private Swimlane swimlane;

    /** The childs. */
    private Set<BasicShape> childs;

    /**
     * Gets the swimlane.
     * 
     * @return the swimlane
     */
    @OneToOne
    public Swimlane getSwimlane() {
        // One to one, so a jBPM swimlane should be drawn by a single swimlane shape.
        return swimlane;
    }

    /**
     * Sets the swimlane.
     * 
     * @param swimlane
     *            the new swimlane
     */
    public void setSwimlane(Swimlane swimlane) {
        this.swimlane = swimlane;
    }

    /**
     * Gets the childs.
     * 
     * @return the childs
     */
    @OneToMany(mappedBy = "parent")
    @ForeignKey(name = "none")
    public Set<BasicShape> getChilds() {
        // Inverse side of the parent link on BasicShape; adding a shape here alone is not saved,
        // the child's parent must be set.
        return childs;
    }

    /**
     * Sets the childs.
     * 
     * @param childs
     *            the new childs
     */

    public void setChilds(Set<BasicShape> childs) {
        // Replaces the set reference; on a managed entity this discards the collection the
        // persistence provider was tracking.
        this.childs = childs;
    }

}
