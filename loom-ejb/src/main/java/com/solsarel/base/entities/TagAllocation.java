package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.entities.User;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Mapping of a tag to a user and a document
 */
@Entity
@Table(name="LOOM_TAGALLOCATION")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="CLASS",discriminatorType=DiscriminatorType.CHAR)
@DiscriminatorValue("T")
@XmlRootElement
public class TagAllocation extends BasicEntityImpl {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = 4832327673683944321L;
	
	/**
	 * The tag is fetched lazily, so reading it outside an open persistence session may fail.
	 */
	private Tag tag;
	private User user;
	private Document document;
	/**
	 * Counts how often this tag was applied for this user and document. It stays null until it is
	 * first incremented.
	 */
	private Long tagCount;
	private Double weight;

	/**
	 * @return the tag
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Tag getTag() {
		return tag;
	}

	/**
	 * @param tag the tag to set
	 */
	public void setTag(Tag tag) {
		this.tag = tag;
	}

	/**
	 * @return the user
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public User getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the document
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Document getDocument() {
		return document;
	}

	/**
	 * @param document the document to set
	 */
	public void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * @return the tagCount
	 */
	@Label(de="Anzahl Tags", en="Tag Count")
	public Long getTagCount() {
		return tagCount;
	}

	/**
	 * @param tagCount the tagCount to set
	 */
	public void setTagCount(Long tagCount) {
		this.tagCount = tagCount;
	}

    /**
     * @return the weight
     */
    @Label(de="Gewicht", en="Weight")
    public Double getWeight() {
        return weight;
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(Double weight) {
        this.weight = weight;
    }

    /**
     * Increases the count by one and returns the new value, treating null as zero, so the first
     * call returns 1.
     */
    public Long incrementTagCount() {
		if (this.getTagCount() == null) {
			this.setTagCount(1L);
		} else {
			this.setTagCount(this.getTagCount()+1);
		}
		return this.getTagCount();
	}
	
}
