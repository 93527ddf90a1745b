/*
 * Persists one rule of a saved UI filter: a column name plus the string values it filters on, kept
 * in the LOOM_UI_FILTER_RULE_VALUES table. The many-to-one filter reference is the owning side of
 * Filter.filterRules, so it must be set for a rule to be stored against its filter.
 */
package com.solsarel.filter.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Rule of a UI filter: a column name and its filter values.
 */
@SuppressWarnings("checkstyle:magicnumber")
@Entity
@Table(name = "LOOM_UI_FILTER_RULE")
public class FilterRule implements ClientDependency
{
    private Long id;
    private String columnName;
    /**
     * Starts empty, but setFilterValues can replace it with any list, null included.
     */
    private List<String> filterValues = new ArrayList<>();
    private Filter filter;
    private Client client;

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        FilterRule that = (FilterRule) o;

        // Compares id, column name, values and parent filter; client is left out.
        return Objects.equals(id, that.id)
            && Objects.equals(columnName, that.columnName)
            && Objects.equals(filterValues, that.filterValues)
            && Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, columnName, filterValues, filter);
    }

    @Override
    public String toString()
    {
        // Omits filter and client, so printing a Filter, which prints its rules, does not recurse
        // back.
        return new StringBuilder("FilterRule{")
            .append("id=").append(id)
            .append(", columnName='").append(columnName).append('\'')
            .append(", filterValues=").append(filterValues)
            .append('}')
            .toString();
    }

    /**
     * Uses the same generator row as Filter, so rule and filter ids come from one counter.
     */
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

    /**
     * Values load eagerly with the rule and are stored one per row in the value column.
     */
    @ElementCollection(fetch = FetchType.EAGER, targetClass = String.class)
    @CollectionTable(name = "LOOM_UI_FILTER_RULE_VALUES")
    @Column(name = "value")
    public List<String> getFilterValues()
    {
        return filterValues;
    }

    public void setFilterValues(final List<String> filterValues)
    {
        this.filterValues = filterValues;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(final String columnName)
    {
        this.columnName = columnName;
    }

    /**
     * FilterManagerImpl sets this both when converting a DTO and when re-pointing rules during
     * update.
     */
    @ManyToOne
    public Filter getFilter()
    {
        return filter;
    }

    public void setFilter(final Filter filter)
    {
        this.filter = filter;
    }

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
}
