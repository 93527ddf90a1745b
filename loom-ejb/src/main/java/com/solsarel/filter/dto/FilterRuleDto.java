package com.solsarel.filter.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule of a UI filter DTO: a column name and its filter values.
 */
public class FilterRuleDto
{
    private String columnName;
    /**
     * Holds the column's filter values; it maps to FilterRule filterValues in both directions.
     */
    private List<String> filterRules = new ArrayList<>();

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(final String columnName)
    {
        this.columnName = columnName;
    }

    public List<String> getFilterRules()
    {
        return filterRules;
    }

    public void setFilterRules(final List<String> filterRules)
    {
        this.filterRules = filterRules;
    }
}
