/*
 * Stateless EJB that stores and finds Resource entities and the ResourceFolder tree they sit in,
 * through one JPA EntityManager. createFolder, createResource and remove change the database and
 * also the in-memory children or files list of the affected folder, so a folder already loaded in
 * the same persistence context shows the change. Reads resolve a path of names below a start
 * folder in lookupResource, which hands the entity it finds to an InitResourceAction callback:
 * lookup returns a detached copy, and lookupForUpdate reloads the content onto the managed entity.
 * The current user and client come from IdentityManager.
 */
package com.solsarel.resource.dao;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;
import com.solsarel.util.HibernateHelper;

import java.sql.BatchUpdateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@SecurityDomain("loom")
@PermitAll
public class ResourceDAO
{
    private static final Log LOGGER = LogFactory.getLog(ResourceDAO.class);

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @EJB
    private IdentityManager identityManager;

    /**
     * Finds an entity of the given class by id and passes it through HibernateHelper.initProxy. A
     * null id returns null without a query. R is cast unchecked, so a wrong target type fails only
     * where the caller assigns the result.
     */
    public <R> R get(Class<?> clazz, Long id)
    {
        if (id != null)
        {
            return HibernateHelper.initProxy(entityManager.find(clazz, id));
        }
        return null;
    }
    /**
     * Resolves a simple class name inside the package of Resource, so "ResourceFolder" becomes
     * com.solsarel.resource.entities.ResourceFolder. An unknown name logs a warning and returns
     * null.
     */
    public Class<?> clazz(String type)
    {
        try
        {
            return Class.forName(Resource.class.getPackage().getName() + "." + type);
        }
        catch (ClassNotFoundException e)
        {
            LOGGER.warn(e);
        }
        return null;
    }

    public ResourceFolder getFolder(Long id)
    {
        return get(ResourceFolder.class, id);
    }

    /**
     * Trims the name and places the new folder under the folder with parentId. A null or unknown
     * parentId gives a folder with no parent.
     */
    public ResourceFolder createFolder(String name, Object root, Client client, Long parentId) throws Exception
    {
        ResourceFolder parentFolder = get(ResourceFolder.class, parentId);
        ResourceFolder folder = new ResourceFolder(name.trim(), root, client, parentFolder);
        if (parentFolder != null)
        {
            // Guards against a null children list so the in-memory tree shows the new folder
            // without a reload.
            if (parentFolder.getChildren() == null)
            {
                List<ResourceFolder> children = new ArrayList<ResourceFolder>();
                parentFolder.setChildren(children);
            }
            parentFolder.getChildren().add(folder);
        }

        entityManager.persist(folder);
        return folder;
    }
    /**
     * Returns the managed instance that JPA produces. The argument itself stays detached, so
     * callers must keep using the returned object.
     */
    public <R> R merge(Object object)
    {
        return (R) entityManager.merge(object);
    }

    /**
     * Stores content under name in the folder with id parent and replaces any resource of the same
     * name. folder.get searches both files and subfolders, but only a Resource match is deleted,
     * so a subfolder with that name is left and the new resource sits beside it.
     */
    public Resource createResource(String name, Long parent, byte[] content)
    {
        ResourceFolder folder = get(ResourceFolder.class, parent);
        Object obj = folder.get(name);
        User actor = identityManager.getCurrentUser();
        if (obj != null && obj instanceof Resource)
        {
            folder.getFiles().remove(obj);
            entityManager.remove(obj);
        }

        // The constructor sets the folder, which owns the folder relation, and builds the blob
        // slot from content. The client is set only afterwards, so the blob entity is built before
        // the resource has a client.
        Resource resource = new Resource(actor, name, content, folder);
        resource.setClient(identityManager.getCurrentClient());
        entityManager.persist(resource);
        try
        {
            // Flushing here makes insert or constraint errors surface inside this method rather
            // than at commit, so they can be translated below.
            entityManager.flush();
        }
        catch (PersistenceException e)
        {
            // When the cause two levels down passes the isAssignableFrom check against
            // BatchUpdateException, the driver message is wrapped in a GenericException with the
            // key msgErrorSavingDataInDatabase. Any other failure is rethrown unchanged.
            if (e.getCause() != null && e.getCause().getCause() != null && e
                    .getCause().getCause().getClass().isAssignableFrom(BatchUpdateException.class))
            {
                throw new GenericException("msgErrorSavingDataInDatabase",
                        "errorDetails=" + e.getCause().getCause().getMessage());
            }
            throw e;
        }

        // Adds the resource to the folder's files only after a successful flush, which keeps the
        // eagerly loaded list in step with the database.
        if (folder.getFiles() == null)
        {
            List<Resource> files = new ArrayList<Resource>();
            folder.setFiles(files);
        }
        folder.getFiles().add(resource);
        return resource;
    }

    /**
     * Resolves path below folderGot. On a hit it reloads the content onto the entity itself, so
     * the caller gets the managed instance and not a copy.
     */
    public Resource lookupForUpdate(ResourceFolder folderGot, String... path)
    {
        return lookupResource(new InitResourceAction()
        {
            @Override
            public Resource init(Resource rs)
            {
                ResourceDAO.this.setContent(rs.getId(), rs);
                return rs;
            }
        }, folderGot.getId(), path);
    }

    public Resource lookup(ResourceFolder folderGot, String... path)
    {
        // Returns null for a null start folder. On a hit it builds a new, unmanaged Resource that
        // copies the id, name, actor, timestamp, client and content. The folder is not copied, so
        // getParentFolderId on the copy returns null.
        return folderGot == null ? null : lookupResource(new InitResourceAction()
        {
            @Override
            public Resource init(Resource rs)
            {
                try
                {
                    // Name and client are set before setContent because createBlobData stamps the
                    // new blob entity with this object's name and client.
                    Resource proxy = new Resource();
                    proxy.setActor(rs.getActor());
                    proxy.setId(rs.getId());
                    proxy.setName(rs.getName());
                    proxy.setTimestamp(rs.getTimestamp());
                    proxy.setClient(rs.getClient());
                    proxy.setContent(rs.getContent());
                    return proxy;
                }
                catch (GenericException e)
                {
                    // getContent throws a GenericException when the stored resource has no filled
                    // blob slot. That exception is printed here and the lookup yields null.
                    e.printStackTrace();
                }
                return null;
            }
        }, folderGot.getId(), path);
    }

    /**
     * Reads the resource by id again and copies its bytes into rs through setContent, which builds
     * a new blob slot of the matching size class.
     */
    private void setContent(Long id, Resource rs)
    {
        Resource ores = (Resource) entityManager.createQuery("select r from Resource r where r.id =:rid")
                .setParameter("rid", id)
                .getSingleResult();
        if (ores != null)
        {
            rs.setContent(ores.getContent());
        }
    }

    /**
     * Walks path from parentFolderId. Every segment but the last must name a subfolder of the
     * current folder, and the last must name a Resource in the folder reached. For
     * ["a","b","x.txt"] it finds the id of folder a, then the id of b inside a, then the resource
     * x.txt in b. A missing segment returns null, and so does an empty path.
     */
    private Resource lookupResource(InitResourceAction ic, Long parentFolderId, String... path)
    {
        if (parentFolderId == null)
        {
            return null;
        }
        // A single segment that parses as a positive number is first tried as a resource id.
        // NumberUtils.toLong gives 0 for text that is not a number, so "report.pdf" skips this
        // step. "42" returns resource 42 if it lies anywhere below the start folder; otherwise the
        // search falls through to look for the name "42".
        if (path != null && path.length == 1)
        { //optimistic lucky case
            Long potentialResourceId = NumberUtils.toLong(path[0]);
            if (potentialResourceId > 0L)
            {
                Resource rs = entityManager.find(Resource.class, potentialResourceId);
                if (rs != null && isInFolder(rs, parentFolderId))
                {
                    return ic.init(rs);
                }
            }
        }
        Iterator<String> it = Arrays.asList(path).iterator();
        while (it.hasNext())
        {
            String part = it.next();
            List<?> resourceOrFolders = null;

            // For the last segment, the query returns full Resource entities with that name in the
            // current folder.
            if (!it.hasNext())
            {//last is document
                resourceOrFolders = entityManager.createQuery("select r from Resource r where r.folder.id =:parentId"
                        + " and r.name = :resourceName")
                        .setParameter("parentId", parentFolderId).setParameter("resourceName", part)
                        .getResultList();
            } else
            {
                // For an inner segment, the query selects only folder ids. The results are Long
                // values, which is how the instanceof check below tells folders from resources.
                resourceOrFolders = entityManager.createQuery("select f.id from ResourceFolder f where"
                        + " f.name = :resourceName and f.parent.id =:parentId")
                        .setParameter("parentId", parentFolderId)
                        .setParameter("resourceName", part)
                        .getResultList();
            }
            if (resourceOrFolders.size() > 1)
            {
                LOGGER.warn("more then one virtual resource match for name: " + part + " in folder with id: "+ parentFolderId);
            }
            Object resourceOrFolder = null;
            // When names repeat, the row the database returns first is used.
            if (resourceOrFolders.size() > 0)
            {//just get first as we already made warning above
                resourceOrFolder = resourceOrFolders.get(0);
            }
            if (resourceOrFolder != null)
            {
                if (resourceOrFolder instanceof Long)
                { //it is id of folder
                    parentFolderId = (Long) resourceOrFolder;
                    continue;
                } else
                { //it is resource
                    Resource rs = (Resource) resourceOrFolder;
                    return ic.init(rs);
                }

            }
            return null;
        }
        return null;
    }

    /**
     * Walks up from the resource's folder through its parents, so a resource in any nested
     * subfolder of folderId counts as inside it.
     */
    private boolean isInFolder(Resource rs, Long folderId)
    {
        for (ResourceFolder f = rs.getFolder(); f != null; f = f.getParent())
        {
            if (folderId.equals(f.getId()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback that turns the entity found by lookupResource into the value returned to the
     * caller.
     */
    private interface InitResourceAction
    {
        Resource init(Resource r);
    }

    /**
     * Deletes a Resource or ResourceFolder by id; any other class does nothing. After the remove
     * it also drops the entity from its parent's in-memory list, so that eagerly loaded collection
     * no longer holds it.
     */
    public void remove(Class<?> clazz, Long id)
    {
        if (clazz.equals(Resource.class))
        {
            Resource rs = entityManager.find(Resource.class, id);
            entityManager.remove(rs);
            rs.getFolder().getFiles().remove(rs);
        } else
        {
            if (clazz.equals(ResourceFolder.class))
            {
                ResourceFolder rsf = entityManager.find(ResourceFolder.class, id);
                entityManager.remove(rsf);
                rsf.getParent().getChildren().remove(rsf);
            }
        }
    }
    
    /**
     * Maps name to timestamp for resources that sit directly in the super client's resource folder
     * and whose names match the LIKE pattern tim%.properties. Subfolders are not searched. With no
     * super client or no folder the map is empty, and a repeated name keeps the last row read.
     */
    public HashMap<String, Date> getPropertiesTimestamp()
    {
        HashMap<String, Date> propertiesTimestamps = new HashMap<>();
        ResourceFolder resourceFolder = null;
        if (identityManager.getSuperClient() != null && identityManager.getSuperClient().getResourceFolder() != null)
        {
            // The folder is reloaded through get so that the query parameter is an entity, which
            // the query compares with r.folder directly.
            resourceFolder = get(ResourceFolder.class, identityManager.getSuperClient().getResourceFolder().getId());

            List<Object[]> propertiesResources = entityManager.createQuery("select r.name, r.timestamp FROM Resource r where r.name LIKE 'tim%.properties' and r.folder= :folder_id")
                    .setParameter("folder_id", resourceFolder).getResultList();
            for (Object[] res : propertiesResources)
            {
                propertiesTimestamps.put((String) res[0], (Date) res[1]);
            }
            return propertiesTimestamps;
        }
        else{
            return propertiesTimestamps;
        }
    }
}
