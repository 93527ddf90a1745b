/*
 * Blog entry stored in the shared LOOM_BLOG table under discriminator "BLOG_ARTICLE". It links to
 * its topic and carries the text of the entry. It can also be attached to a process instance, node
 * instance or task instance through a polymorphic reference. Topic and parent are written to XML
 * as strings through adapters instead of as nested elements.
 */
package com.solsarel.blog.entities;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Any2StringXMLAdapter;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

@Entity
@DiscriminatorValue("BLOG_ARTICLE")
@XmlRootElement
public class BlogArticle extends Blog {

    private static final long serialVersionUID = -4840041624868368232L;

    /**
     * Topic the article belongs to, mapped as a many-to-one reference to another row of the same
     * table.
     */
    private BlogTopic blogTopic;

    /**
     * Article text; the mapped column holds at most 8000 characters.
     */
    private String content;

    /**
     * Untyped parent reference. Hibernate picks the target entity from the string in DTYPE:
     * "ProcessInstance", "NodeInstance" or "TaskInstance". The long id comes from the join column.
     * Objects of any other type have no meta value to be stored under.
     */
    private Object blogParent;

    /**
     * @return blog parent topic
     */
    @ManyToOne
    @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
    @Label(de = "Blog\ufffdberschrift", en = "Blogtopic")
    public BlogTopic getBlogTopic() {
        return blogTopic;
    }

    /**
     * @param blogTopic
     *            parent topic
     */
    public void setBlogTopic(final BlogTopic blogTopic) {
        this.blogTopic = blogTopic;
    }

    /**
     * @return content of the blog's topic
     */
    @Label(de = "Inhalt", en = "Content")
    @Column(name = "CONTENT_", length = 8000)
    public String getContent() {
        return content;
    }

    /**
     * @param content
     *            content of the blog's topic
     */
    public void setContent(final String content) {
        this.content = content;
    }

    /**
     * @return parent object (process, node or task instance)
     */
    @Any(metaColumn = @Column(name = "DTYPE"), fetch = FetchType.EAGER)
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
            @MetaValue(targetEntity = ProcessInstance.class, value = "ProcessInstance"),
            @MetaValue(targetEntity = NodeInstance.class, value = "NodeInstance"),
            @MetaValue(targetEntity = TaskInstance.class, value = "TaskInstance") })
    @JoinColumn(name = "id")
    @XmlJavaTypeAdapter(Any2StringXMLAdapter.class)
    public Object getBlogParent() {
        // Eagerly fetched, so the parent entity is loaded together with the article.
        return blogParent;
    }

    /**
     * @param blogParent
     *            parent
     */
    public void setBlogParent(final Object blogParent) {
        this.blogParent = blogParent;
    }
}
