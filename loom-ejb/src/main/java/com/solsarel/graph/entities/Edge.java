package com.solsarel.graph.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlRootElement;

import org.jbpm.graph.def.Transition;

/**
 * The entity class for edge.
 * 
 * @see GraphEntity
 */
@Entity
@DiscriminatorValue("EDGE")
@XmlRootElement
public class Edge extends GraphEntity {

    /**
     * Stored in the shared LOOM_GRAPH table under the EDGE discriminator, so renaming the
     * discriminator orphans existing rows.
     */
    private static final long serialVersionUID = -100031820865190399L;

    /** The x and y positions and the diameter of the edge. */
    private Long posFromX, posFromY, posToX, posToY, diameter;

    /**
     * Mapped as a persistent column by default because it has no Transient annotation, unlike the
     * display fields on GraphEntity.
     */
    private String nodeNameFrom;

    /** The transition. */
    private Transition transition;

    /**
     * Boxed Long, so an unset diameter comes back as null rather than zero; unboxing without a
     * check throws.
     */
    public Long getDiameter() {
        return diameter;
    }

    public void setDiameter(Long diameter) {
        this.diameter = diameter;
    }

    /**
     * Gets the x position.
     * 
     * The "From" position.
     * 
     * @return the x position
     */
    public Long getPosFromX() {
        return posFromX;
    }

    /**
     * Sets the x position.
     * 
     * The "From" position.
     * 
     * @param posXGot
     *            the new x position
     */
    public void setPosFromX(Long posXGot) {
        posFromX = posXGot;
    }

    /**
     * Gets the y position.
     * 
     * The "From" position.
     * 
     * @return the y position
     */
    public Long getPosFromY() {
        return posFromY;
    }

    /**
     * Sets the y position.
     * 
     * The "From" position.
     * 
     * @param posYGot
     *            the new y position
     */
    public void setPosFromY(Long posYGot) {
        posFromY = posYGot;
    }

    /**
     * Gets the x position.
     * 
     * The "To" position.
     * 
     * @return the x position
     */
    public Long getPosToX() {
        return posToX;
    }

    /**
     * Sets the x position.
     * 
     * The "To" position.
     * 
     * @param posXGot
     *            the new x position
     */
    public void setPosToX(Long posXGot) {
        posToX = posXGot;
    }

    /**
     * Gets the y position.
     * 
     * The "To" position.
     * 
     * @return the y position
     */
    public Long getPosToY() {
        return posToY;
    }

    /**
     * Sets the y position.
     * 
     * The "To" position.
     * 
     * @param posYGot
     *            the new y position
     */
    public void setPosToY(Long posYGot) {
        posToY = posYGot;
    }

    /**
     * Gets the transition.
     * 
     * @return the transition
     */
    @OneToOne
    public Transition getTransition() {
        // Mapped one to one, so each jBPM transition should be drawn by at most one edge.
        return transition;
    }

    /**
     * Sets the transition.
     * 
     * @param transition
     *            the new transition
     */
    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    /**
     * @return the nodeName
     */
    public String getNodeNameFrom() {
        return nodeNameFrom;
    }

    /**
     * @param nodeName
     *            the nodeName to set
     */
    public void setNodeNameFrom(String nodeName) {
        this.nodeNameFrom = nodeName;
    }

}
