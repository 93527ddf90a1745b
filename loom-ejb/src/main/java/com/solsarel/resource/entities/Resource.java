/*
 * JPA entity for a named piece of binary content in a ResourceFolder, tied to a Client and stamped
 * with the acting user and a creation time. The bytes are not a column of this table. setContent
 * routes them to one of three one-to-one blob entities chosen by size, and getContent reads back
 * whichever slot is filled. Cascade on those slots makes persisting or removing the resource do
 * the same to its blob entity. JSON output hides the folder, client, content and slots, and adds
 * type and parentFolderId instead.
 */
package com.solsarel.resource.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.entities.BlobData;
import com.solsarel.dms.entities.BlobDataLarge;
import com.solsarel.dms.entities.BlobDataMedium;
import com.solsarel.dms.entities.BlobDataSmall;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.sql.rowset.serial.SerialBlob;

@Entity
@Table(name = "LOOM_RESOURCE")
@NamedQueries(
{
        @NamedQuery(name = "RESOURCE_ALL", query = "from Resource")
})
public class Resource implements ClientDependency
{
    private Long id;
    private String name;
    private String actor;
    private Date timestamp;
    private ResourceFolder folder;
    private int docSize;
    private Client client;
    private BlobDataLarge blobDataLarge;
    private BlobDataMedium blobDataMedium;
    private BlobDataSmall blobDataSmall;

    public Resource()
    {
    }

    // Sets the name before the content because createBlobData copies this object's name into the
    // blob entity. The client is not set yet at this point, so the blob entity gets a null client.
    public Resource(User actor, String name, byte[] content, ResourceFolder folder)
    {
        this.setName(name);
        this.setActor(actor);
        this.setFolder(folder);
        this.setContent(content);
        this.setTimestamp(new Date());
    }

    // Ids come from the tim_sequence row whose col_name is 'id', fetched in blocks of 50.
    // ResourceFolder uses the same generator row, so both entity types draw ids from one counter.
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

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getActor()
    {
        return actor;
    }

    public void setActor(String actor)
    {
        this.actor = actor;
    }

    // Stores the user as the string that IdentityHelper.printIdentity produces, not as a relation.
    public void setActor(User actor)
    {
        this.actor = IdentityHelper.printIdentity(actor);
    }

    // Content is transient, so JPA maps only the three blob slots. This reads the first filled
    // slot in the order large, medium, small.
    @JsonIgnore
    @Transient
    public byte[] getContent()
    {
        Blob content = null;
        if (getBlobDataLarge() != null)
        {
            content = getBlobDataLarge().getContent();
        } else if (getBlobDataMedium() != null)
        {
            content = getBlobDataMedium().getContent();
        } else if (getBlobDataSmall() != null)
        {
            content = getBlobDataSmall().getContent();
        }
        byte[] res = null;
        try
        {
            // With no slot filled a GenericException is thrown. Only SQLException is caught below,
            // so it reaches the caller.
            if (content == null)
            {
                throw new GenericException("There is no content for requested resource - please contact support");
            }
            // Blob positions start at 1, so this reads the whole blob. On an SQLException the
            // stack trace is printed and null is returned.
            res = content.getBytes(1L, (int) content.length());
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        return res;
    }

    // Replaces the stored content by building a new blob entity through createBlobData.
    public void setContent(byte[] content)
    {
        createBlobData(content);
    }

    // Chooses the storage entity from the byte count. For example, 70000 bytes is over 65535 and
    // up to 16777215, so the content goes to BlobDataMedium. Only the matching slot is set; the
    // other slots are cleared so getContent does not return older content.
    public BlobData createBlobData(byte[] content)
    {
        Blob blob = null;
        Class<? extends BlobData> documentDataClass = null;
        try
        {
            blob = new SerialBlob(content);
            long length = blob.length();

            if (length <= 65535L)
            {
                documentDataClass = BlobDataSmall.class;
            } else if (length <= 16777215L)
            {
                documentDataClass = BlobDataMedium.class;
            } else if (length <= 2147483647L)
            {
                documentDataClass = BlobDataLarge.class;
            }
        } catch (SQLException e)
        {
            e.printStackTrace();
        }

        BlobData documentData = EntityHelper
                .createBasicEntity(documentDataClass, this.getName(), this.getClient(), null, null);
        documentData.setContent(blob);
        setBlobDataLarge(null);
        setBlobDataMedium(null);
        setBlobDataSmall(null);
        if (BlobDataLarge.class.isAssignableFrom(documentDataClass))
        {
            setBlobDataLarge((BlobDataLarge) documentData);
        } else if (BlobDataMedium.class.isAssignableFrom(documentDataClass))
        {
            setBlobDataMedium((BlobDataMedium) documentData);
        } else if (BlobDataSmall.class.isAssignableFrom(documentDataClass))
        {
            setBlobDataSmall((BlobDataSmall) documentData);
        }
        // docSize keeps its old value when content is null.
        if (content != null)
        {
            setDocSize(content.length);
        }
        return documentData;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    // The folder is lazy and hidden from JSON; its id is exposed through getParentFolderId
    // instead.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    public ResourceFolder getFolder()
    {
        return folder;
    }

    public void setFolder(ResourceFolder folder)
    {
        this.folder = folder;
    }

    // Returns the simple runtime class name, which is written to JSON as type, the same field
    // ResourceFolder writes.
    @Transient
    @JsonProperty("type")
    public String getType()
    {
        return this.getClass().getSimpleName();
    }

    public int getDocSize()
    {
        return docSize;
    }

    public void setDocSize(int docSize)
    {
        this.docSize = docSize;
    }

    // Returns the id of the folder, or null when no folder is set.
    @Transient
    @JsonProperty("parentFolderId")
    public Long getParentFolderId()
    {
        if (folder != null)
        {
            return folder.getId();
        }
        return null;
    }

    @Override
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    public Client getClient()
    {
        return client;
    }

    @Override
    public void setClient(Client clientGot)
    {
        this.client = clientGot;
    }

    // These private accessors still define the mapping because the @Id on a getter makes JPA use
    // property access. Cascade ALL persists, merges and removes the blob entity together with the
    // resource.
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JsonIgnore
    private BlobDataLarge getBlobDataLarge()
    {
        return blobDataLarge;
    }

    private void setBlobDataLarge(
            BlobDataLarge blobDataLarge)
    {
        this.blobDataLarge = blobDataLarge;
    }

    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JsonIgnore
    private BlobDataMedium getBlobDataMedium()
    {
        return blobDataMedium;
    }

    private void setBlobDataMedium(
            BlobDataMedium blobDataMedium)
    {
        this.blobDataMedium = blobDataMedium;
    }

    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JsonIgnore
    private BlobDataSmall getBlobDataSmall()
    {
        return blobDataSmall;
    }

    private void setBlobDataSmall(
            BlobDataSmall blobDataSmall)
    {
        this.blobDataSmall = blobDataSmall;
    }
}
