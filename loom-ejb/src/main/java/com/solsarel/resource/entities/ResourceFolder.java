/*
 * JPA entity for one node of a folder tree that holds Resource entities and belongs to a Client.
 * Each folder links to its parent and eagerly loads its subfolders and files, both sorted by name
 * and cascaded, so loading or deleting a folder reaches the whole subtree below it. The root field
 * is a Hibernate any-association whose DTYPE value CLIENT points it at a Client. get(name)
 * searches files and subfolders together by name, and ResourceDAO uses it to find an entry to
 * replace.
 */
package com.solsarel.resource.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

@Entity
@Table(name = "LOOM_RESOURCE_FOLDER")
public class ResourceFolder implements ClientDependency
{
    private static final Log LOGGER = LogFactory.getLog(ResourceFolder.class);
    private Long id;
    private String name;
    private Object root;
    private Client client;
    /**
     * Both lists start empty so a new folder can take entries before it is persisted.
     */
    private List<Resource> files = new ArrayList<Resource>();
    private ResourceFolder parent;
    private List<ResourceFolder> children = new ArrayList<ResourceFolder>();

    public ResourceFolder()
    {
    }

    public ResourceFolder(String name, Object root, Client client, ResourceFolder parent)
    {
        setName(name);
        setRoot(root);
        setClient(client);
        setParent(parent);
    }

    /**
     * Shares the tim_sequence generator row with Resource, so folder ids and resource ids come
     * from one counter.
     */
    @Id
    @TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val",
            pkColumnValue = "id", allocationSize = 50)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    /**
     * The name column is not nullable, and ResourceDAO.createFolder trims the name before it is
     * stored.
     */
    @Column(nullable = false)
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Stored as two columns: ROOT holds the target id and DTYPE holds the type tag. The only
     * mapped tag is CLIENT, for Client.
     */
    @JsonIgnore
    @JoinColumn(name = "ROOT")
    @Any(fetch = FetchType.LAZY, metaColumn = @Column(name = "DTYPE"))
    @AnyMetaDef(idType = "long", metaType = "string", metaValues =
    {
            @MetaValue(value = "CLIENT", targetEntity = Client.class)
    })
    public Object getRoot()
    {
        return root;
    }

    public void setRoot(Object root)
    {
        this.root = root;
    }

    @Override
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    public Client getClient()
    {
        return client;
    }

    @Override
    public void setClient(Client client)
    {
        this.client = client;
    }

    /**
     * mappedBy folder means Resource.folder owns the foreign key, so adding a resource to this
     * list alone does not set the key. orphanRemoval deletes a resource removed from this list at
     * flush.
     */
    @JsonProperty("documents")
    @OrderBy("name ASC")
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "folder")
    public List<Resource> getFiles()
    {
        return files;
    }

    public void setFiles(List<Resource> files)
    {
        this.files = files;
    }

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    public ResourceFolder getParent()
    {
        return parent;
    }

    public void setParent(ResourceFolder parent)
    {
        this.parent = parent;
    }

    /**
     * The ownership works as for files: the child's parent field holds the key, and a child
     * removed from this list is deleted at flush together with its own subtree.
     */
    @JsonProperty("folders")
    @OrderBy("name ASC")
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "parent")
    public List<ResourceFolder> getChildren()
    {
        return children;
    }

    public void setChildren(List<ResourceFolder> children)
    {
        this.children = children;
    }

    @Transient
    @JsonProperty("type")
    public String getType()
    {
        return this.getClass().getSimpleName();
    }

    /**
     * Collects the files first and then the subfolders, keeps those whose getName equals name, and
     * returns the first. With a file and a subfolder both named "a", the file is returned. R is
     * cast unchecked, so callers test the type, as ResourceDAO.createResource does with
     * instanceof. Returns null when nothing matches.
     */
    @Transient
    @JsonIgnore
    public <R> R get(String name)
    {
        List<R> l = new ArrayList<R>();
        if (files != null)
        {
            l.addAll((Collection<? extends R>) files);
        }
        if (children != null)
        {
            l.addAll((Collection<? extends R>) children);
        }
        // Collections2.filter returns a live filtered view; copying it into a new ArrayList fixes
        // the result before it is indexed.
        l = new ArrayList<R>(Collections2.filter(l, new Predicate<R>()
        {

            @Override
            public boolean apply(R obj)
            { //TODO can be just cast if we know there is resource or folder
                try
                {
                    // getMethod also finds a public getName inherited from a superclass, so a
                    // Hibernate proxy subclass or a subclass without its own getName still
                    // matches by name. A null
                    // name value throws NullPointerException, which is not caught.
                    Method m = obj.getClass().getMethod("getName");
                    return m.invoke(obj).equals(name);
                } catch (IllegalAccessException e)
                {
                    // A reflection failure is logged and the entry counts as not matching.
                    LOGGER.warn(e);
                } catch (IllegalArgumentException e)
                {
                    LOGGER.warn(e);
                } catch (InvocationTargetException e)
                {
                    LOGGER.warn(e);
                } catch (NoSuchMethodException e)
                {
                    LOGGER.warn(e);
                } catch (SecurityException e)
                {
                    LOGGER.warn(e);
                }
                return false;
            }
        }));

        return l.size() > 0 ? l.get(0) : null;
    }

    /**
     * Returns the parent's id for JSON output, since parent itself is hidden, or null for a
     * top-level folder.
     */
    @Transient
    @JsonProperty("parentFolderId")
    public Long getParentFolderId()
    {
        if (parent != null)
        {
            return parent.getId();
        }
        return null;
    }
}
