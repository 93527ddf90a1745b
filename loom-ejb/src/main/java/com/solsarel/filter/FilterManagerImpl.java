/*
 * Serves the UI filter REST operations as a stateless bean, storing each filter as a Filter entity
 * with FilterRule children. Every lookup and bulk update runs an owner-scoped named query bound to
 * identityManager.getCurrentUser(), so callers only see or change their own filters. Data crosses
 * the boundary through the three convert methods: outgoing names pass through XSSHelper.clean, and
 * incoming DTOs become new Filter objects owned by the current user. update copies such a freshly
 * built object onto the stored one, and setActive clears a view's flags before setting one.
 */
package com.solsarel.filter;

import com.solsarel.filter.dto.FilterDto;
import com.solsarel.filter.dto.FilterRuleDto;
import com.solsarel.filter.entities.Filter;
import com.solsarel.filter.entities.FilterRule;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.util.XSSHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;

/**
 * Class that implements the interface of {@link FilterManager} to handle all the needed functions
 * for UI Filters.
 */
@Provider
@Stateless
@Path("/FilterManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Interceptors(LicenseInterceptor.class)
public class FilterManagerImpl implements FilterManager
{
    /**
     * Supplies the current user that every query binds as owner and that convert assigns to new
     * filters.
     */
    @EJB
    private IdentityManager identityManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @Override
    public FilterDto create(@Valid final FilterDto filter)
    {
        Filter newFilter = convert(filter);
        // Persisting cascades to the rules through the PERSIST cascade on Filter.filterRules;
        // converting the entity back gives a reply that carries the generated id.
        entityManager.persist(newFilter);

        return convert(newFilter);
    }

    @Override
    public FilterDto update(final Long id, @Valid final FilterDto newFilter)
    {
        // findFilterById returns null for a missing or foreign id.
        Filter filterExist = findFilterById(id);

        if (filterExist != null) {
            Filter filter = convert(newFilter);
            filterExist.setFilterName(filter.getFilterName());
            filterExist.setViewName(filter.getViewName());

            // Clearing before the merge lets orphan removal delete the old rules; merge returns
            // the managed instance that the new rules are then attached to.
            filterExist.getFilterRules().clear();
            filterExist = entityManager.merge(filterExist);

            if (filter.getFilterRules() != null) {
                for (FilterRule filterRule : filter.getFilterRules()) {
                    // Each rule is re-pointed from the throwaway Filter built by convert to the
                    // stored one before persisting, because FilterRule.filter owns the link.
                    filterRule.setFilter(filterExist);
                    entityManager.persist(filterRule);
                }

                filterExist.getFilterRules().addAll(filter.getFilterRules());
            }
        }

        // Yields null when no owned filter matched the id.
        return convert(filterExist);
    }

    @Override
    public void setActive(final String viewName, final Long id)
    {
        // Clearing first leaves the chosen filter as the view's only active one for this owner,
        // and if the id matches nothing the view ends with none. A blank viewName skips the clear.
        clearActive(viewName);

        Filter filter = findFilterById(id);
        if (filter != null) {
            filter.setActive(true);
        }
    }

    @Override
    public void clearActive(final String viewName)
    {
        // Blank view names do nothing. The update runs directly in the database and does not
        // refresh Filter instances already loaded in this persistence context.
        if (StringUtils.isNotBlank(viewName)) {
            Query query = entityManager.createNamedQuery("uifilter.by.viewname.clearActive");
            query.setParameter("viewName", viewName);
            query.setParameter("owner", this.identityManager.getCurrentUser());
            query.executeUpdate();
        }
    }

    @Override
    public void delete(final Long id)
    {
        Filter filter = findFilterById(id);
        if (filter != null) {
            // Orphan removal on filterRules takes the filter's rules with it.
            entityManager.remove(filter);
        }
    }

    @Override
    public FilterDto findById(final Long id)
    {
        Filter filter = findFilterById(id);
        return convert(filter);
    }

    @Override
    public List<FilterDto> findByViewName(final String viewName)
    {
        if (StringUtils.isNotBlank(viewName)) {
            Query query = entityManager.createNamedQuery("uifilter.by.viewname");
            query.setParameter("viewName", viewName);
            query.setParameter("owner", this.identityManager.getCurrentUser());

            List<Filter> filterList = query.getResultList();
            return convert(filterList);
        }

        // A blank view name yields null, while a valid name with no matches yields an empty list.
        return null;
    }

    @Override
    public FilterDto findActiveByViewName(final String viewName)
    {
        if (StringUtils.isNotBlank(viewName)) {
            Query query = entityManager.createNamedQuery("uifilter.by.viewname.active");
            query.setParameter("viewName", viewName);
            query.setParameter("owner", this.identityManager.getCurrentUser());

            List<Filter> filterList = query.getResultList();
            if ((filterList != null) && (!filterList.isEmpty())) {
                // Only the first active match is returned, and the query sets no order.
                return convert(filterList.get(0));
            }
        }

        return null;
    }

    private Filter findFilterById(final Long id)
    {
        Query query = entityManager.createNamedQuery("uifilter.by.id");
        query.setParameter("id", id);
        query.setParameter("owner", this.identityManager.getCurrentUser());

        List<Filter> filterList = query.getResultList();
        // Both id and owner are bound, so another user's filter behaves as missing.
        return filterList.isEmpty() ? null : filterList.get(0);
    }

    @Override
    public List<FilterDto> convert(final List<Filter> filterList)
    {
        List<FilterDto> filterDtoList = new ArrayList<>();
        // Null or empty input gives an empty list, not null.
        if ((filterList != null) && (!filterList.isEmpty())) {
            for (Filter filter : filterList) {
                filterDtoList.add(convert(filter));
            }
        }

        return filterDtoList;
    }

    @Override
    public FilterDto convert(final Filter filter)
    {
        // Null passes through as null, which is how findById and update report a missing filter.
        if (filter == null) {
            return null;
        }
        FilterDto filterDto = new FilterDto();
        // Names and column names go out through XSSHelper.clean; creation time and owner are not
        // put in the DTO.
        filterDto.setViewName(XSSHelper.clean(filter.getViewName()));
        filterDto.setId(filter.getId());
        filterDto.setFilterName(XSSHelper.clean(filter.getFilterName()));
        filterDto.setActive(filter.isActive());

        if (filter.getFilterRules() != null) {
            for (FilterRule filterRule : filter.getFilterRules()) {
                FilterRuleDto filterRuleDto = new FilterRuleDto();
                filterRuleDto.setColumnName(XSSHelper.clean(filterRule.getColumnName()));
                filterRuleDto.setFilterRules(filterRule.getFilterValues());

                filterDto.getFilters().add(filterRuleDto);
            }
        }

        return filterDto;
    }

    @Override
    public Filter convert(final FilterDto filterDto)
    {
        // Null comes back when the DTO or its rule list is null.
        if ((filterDto != null) && (filterDto.getFilters() != null)) {
            User user = this.identityManager.getCurrentUser();

            Filter filter = new Filter();
            // No id or active flag is read from the DTO, so the result is always a new, inactive
            // filter owned by the current user.
            filter.setCreationTimestamp(new Date());
            filter.setViewName(XSSHelper.clean(filterDto.getViewName()));
            filter.setOwner(user);
            filter.setFilterName(XSSHelper.clean(filterDto.getFilterName()));

            for (FilterRuleDto filterRuleDto : filterDto.getFilters()) {
                FilterRule filterRule = new FilterRule();
                // Each rule points back to its filter and sits in its list, so persisting the
                // filter cascades to the rules.
                filterRule.setFilter(filter);
                filterRule.setColumnName(filterRuleDto.getColumnName());
                filterRule.setFilterValues(filterRuleDto.getFilterRules());

                filter.getFilterRules().add(filterRule);
            }

            return filter;
        }

        return null;
    }
}
