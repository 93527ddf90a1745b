/*
 * Blog topic, stored in LOOM_BLOG under discriminator "TOPIC". It groups articles and points to
 * its parent blog through a many-to-one reference to the same table.
 */
package com.solsarel.blog.entities;

import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Entity
@DiscriminatorValue("TOPIC")
@XmlRootElement
public class BlogTopic extends Blog {

    private static final long serialVersionUID = 5587742936198782601L;

    /**
     * Parent blog; any row of the hierarchy can be referenced, since the type is the root class.
     */
    private Blog blog;

    /**
     * @return parent blog
     */
    @ManyToOne
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
    @Label(de = "Blog", en = "Blog")
    public Blog getBlog() {
        return blog;
    }

    /**
     * @param blog
     *            parent blog
     */
    public void setBlog(final Blog blog) {
        this.blog = blog;
    }
}
