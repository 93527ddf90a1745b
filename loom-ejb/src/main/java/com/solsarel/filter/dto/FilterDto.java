/*
 * Plain data holder for a saved view filter exchanged with the client: an id, the view and filter
 * names, an active flag and a list of column rules, with no logic of its own.
 */
package com.solsarel.filter.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * UI filter as sent to and from the client: a named filter of a view with its column rules.
 */
public class FilterDto
{
    private Long id;
    private String viewName;
    private String filterName;
    private boolean active;
    /**
     * Starts as an empty list, so getFilters returns null only after setFilters(null); the setter
     * keeps the caller's list itself, not a copy.
     */
    private List<FilterRuleDto> filters = new ArrayList<>();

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

    public List<FilterRuleDto> getFilters()
    {
        return filters;
    }

    public void setFilters(final List<FilterRuleDto> filters)
    {
        this.filters = filters;
    }
}
