/*
 * Persists one saved UI filter: a name, the view it applies to, its owning user, a client, an
 * active flag and a list of FilterRule children. The four named queries all restrict by owner,
 * which is how the filter manager keeps users apart. JPA reads state through the annotated
 * getters, so the mapping lives on the methods rather than on the fields.
 */
package com.solsarel.filter.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * View : Defines a view on which this filter is applicable. This is a string identifying "view" types.
 */
@SuppressWarnings("checkstyle:magicnumber")
@Entity
@Table(name = "LOOM_UI_FILTER")
@NamedQueries(
    {
        // Each query binds :owner alongside its other keys, so callers pass the current user. The
        // clearActive query is a bulk update that runs directly in the database.
        @NamedQuery(name = "uifilter.by.viewname", query = "select o from Filter o where o.viewName = :viewName and "
            + "o.owner = :owner"),
        @NamedQuery(name = "uifilter.by.viewname.active", query = "select o from Filter o where o.viewName = "
            + ":viewName and o.owner = :owner and o.active = true"),
        @NamedQuery(name = "uifilter.by.viewname.clearActive", query = "update Filter o set o.active = false where"
            + " o.viewName = :viewName and o.owner = :owner"),
        @NamedQuery(name = "uifilter.by.id", query = "select o from Filter o where o.id = :id and o.owner = :owner")
    }
)
public class Filter implements ClientDependency
{
    private Long id;
    private String filterName;
    private String viewName;
    private Date creationTimestamp;
    private User owner;
    private List<FilterRule> filterRules = new ArrayList<>();
    private Client client;
    // Primitive, so a filter stays inactive until setActive(true).
    private boolean active;

    // Compares every mapped value except client, the rule list included.
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        Filter filter = (Filter) o;

        return Objects.equals(id, filter.id)
            && Objects.equals(filterName, filter.filterName)
            && Objects.equals(viewName, filter.viewName)
            && Objects.equals(creationTimestamp, filter.creationTimestamp)
            && Objects.equals(owner, filter.owner)
            && Objects.equals(active, filter.active)
            && Objects.equals(filterRules, filter.filterRules);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, filterName, viewName, creationTimestamp, owner, active, filterRules);
    }

    @Override
    public String toString()
    {
        // Rules print through FilterRule.toString, which leaves out its back-reference, so
        // printing does not loop between the two.
        return new StringBuilder("Filter{")
            .append("id=").append(id)
            .append(", filterName='").append(filterName).append('\'')
            .append(", viewName='").append(viewName).append('\'')
            .append(", creationTimestamp=").append(creationTimestamp)
            .append(", owner=").append(owner)
            .append(", filterRules=").append(filterRules)
            .append(", active=").append(active)
            .append('}')
            .toString();
    }

    // Shares the tim_sequence row keyed "id" with FilterRule, so both draw ids from one counter;
    // allocationSize 50 reserves ids in blocks of 50, so stored ids can jump after a restart.
    @Id
    @TableGenerator(
        name = "timGen",
        table = "tim_sequence",
        pkColumnName = "col_name",
        valueColumnName = "next_val",
        pkColumnValue = "id",
        allocationSize = 50
    )
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
    public Long getId()
    {
        return id;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }

    public String getViewName()
    {
        return viewName;
    }

    public void setViewName(final String viewName)
    {
        this.viewName = viewName;
    }

    public Date getCreationTimestamp()
    {
        return creationTimestamp;
    }

    public void setCreationTimestamp(final Date creationTimestamp)
    {
        this.creationTimestamp = creationTimestamp;
    }

    @ManyToOne
    public User getOwner()
    {
        return owner;
    }

    public void setOwner(final User owner)
    {
        this.owner = owner;
    }

    // The rule side owns the foreign key through FilterRule.filter. Rules load eagerly with the
    // filter, persist cascades to them, and orphan removal deletes rules dropped from the list or
    // belonging to a removed filter.
    @OneToMany(mappedBy = "filter", fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.PERSIST)
    public List<FilterRule> getFilterRules()
    {
        // Recreates the list after it was set to null, so callers can add rules without a null
        // check.
        if (this.filterRules == null) {
            this.filterRules = new ArrayList<>();
        }

        return filterRules;
    }

    public void setFilterRules(final List<FilterRule> filterRules)
    {
        this.filterRules = filterRules;
    }

    // Client is fetched lazily, unlike owner, which keeps the eager default of ManyToOne.
    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    public Client getClient()
    {
        return client;
    }

    @Override
    public void setClient(final Client client)
    {
        this.client = client;
    }

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(final String filterName)
    {
        this.filterName = filterName;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(final boolean active)
    {
        this.active = active;
    }

}
