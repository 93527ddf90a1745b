/*
 * Tag is a persisted, cached tag with a language, arranged as a tree through parent and childs. It
 * is linked to users and documents through TagAllocation rows. Removing a tag also removes its
 * allocations. Parent, children and allocations are left out of XML output, so serialising a tag
 * does not walk the tree or its allocations.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "LOOM_TAG")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
public class Tag extends BasicEntityImpl {
    private static final long serialVersionUID = -5648079838491964663L;

    private String            language;
    private Tag               parent;
    private List<Tag>         childs;
    private List<TagAllocation> tagAllocations;
    /**
     * No mapping annotation on its getter, so it is persisted as a plain basic property.
     */
    private Long allocationCount;
    

    
    /**
     * This is the inverse side mapped by parent. Only setParent on the child stores the link;
     * adding to this list alone does not.
     */
    @OneToMany(mappedBy="parent")
    @Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
    @XmlTransient
    public List<Tag> getChilds() {
        return childs;
    }
    
    public void setChilds(List<Tag> childs) {
        this.childs = childs;
    }
    
    @ManyToOne
    @XmlTransient
    public Tag getParent() {
        return parent;
    }

    public void setParent(Tag parent) {
        this.parent = parent;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
    /**
     * Also an inverse side, owned by TagAllocation.tag. CascadeType.REMOVE deletes these
     * allocations when the tag is removed.
     */
    @OneToMany(mappedBy="tag",cascade = CascadeType.REMOVE)
    @XmlTransient
    public List<TagAllocation> getTagAllocations() {
        return tagAllocations;
    }
    public void setTagAllocations(List<TagAllocation> tagAllocations) {
        this.tagAllocations = tagAllocations;
    }
    /**
     * @return the allocationCount
     */
    public Long getAllocationCount() {
        return allocationCount;
    }
    /**
     * @param allocationCount the allocationCount to set
     */
    public void setAllocationCount(Long allocationCount) {
        this.allocationCount = allocationCount;
    }
}
