package com.solsarel.graph.entities;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The entity class for a shape: a box at a position with a size, optionally inside a swimlane.
 * 
 * @see GraphEntity
 */
@Entity
@XmlRootElement
public abstract class BasicShape extends GraphEntity {

    /**
     * Default serial version id.
     */
    private static final long serialVersionUID = 2207146473817924437L;

    /** The x and y positions, width and height of the shape. */
    private Long posX, posY, width, height;

    /** The swimlane holding this shape. */
    private ShapeSwimlane parent;

    /**
     * Under single-table inheritance these values sit in LOOM_GRAPH beside every other GraphEntity
     * subclass. They are boxed, so they stay null until set; check before unboxing.
     */
    public Long getPosX() {
        return posX;
    }

    public void setPosX(Long posX) {
        this.posX = posX;
    }

    public Long getPosY() {
        return posY;
    }

    public void setPosY(Long posY) {
        this.posY = posY;
    }

    public Long getWidth() {
        return width;
    }

    public void setWidth(Long width) {
        this.width = width;
    }

    public Long getHeight() {
        return height;
    }

    public void setHeight(Long height) {
        this.height = height;
    }

    /**
     * Owning side of ShapeSwimlane.childs.
     */
    @ManyToOne
    @XmlTransient
    public ShapeSwimlane getParent() {
        // Marked XmlTransient, so marshalled XML leaves out the swimlane and an unmarshalled shape
        // has a null parent.
        return parent;
    }

    public void setParent(ShapeSwimlane parent) {
        // Updates only this side; the swimlane's childs collection is left as it is.
        this.parent = parent;
    }

}
