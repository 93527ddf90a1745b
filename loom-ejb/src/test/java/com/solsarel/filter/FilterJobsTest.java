/*
 * Tests FilterManagerImpl: saving a filter with one column rule for a view, making it that view's
 * active filter, and how lookup, delete and activation behave for an id that matches no filter.
 */
package com.solsarel.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsarel.CoreTestBase;
import com.solsarel.filter.dto.FilterDto;
import com.solsarel.filter.dto.FilterRuleDto;

import java.util.Arrays;

import org.junit.Test;

public class FilterJobsTest extends CoreTestBase {

	@Test
	public void savedFilterBecomesTheActiveOneOfItsView() throws Exception {
		FilterManager filterManager = bean(FilterManagerImpl.class);
		String view = unique("tasks");
		FilterDto filter = new FilterDto();
		filter.setViewName(view);
		filter.setFilterName("offers");
		FilterRuleDto rule = new FilterRuleDto();
		rule.setColumnName("name");
		rule.setFilterRules(Arrays.asList("Offer"));
		filter.getFilters().add(rule);

		FilterDto saved = filterManager.create(filter);
		// Saving a filter does not make it active. The view has no active filter until setActive
		// is called.
		assertNull(filterManager.findActiveByViewName(view));
		filterManager.setActive(view, saved.getId());

		FilterDto active = filterManager.findActiveByViewName(view);
		assertEquals("offers", active.getFilterName());
		// The rule's values come back unchanged on the active filter.
		assertEquals(Arrays.asList("Offer"), active.getFilters().get(0).getFilterRules());
	}

	@Test
	public void missingFilterIsNullNotAnError() throws Exception {
		FilterManager filterManager = bean(FilterManagerImpl.class);
		// For id -1, findById returns null, and delete and setActive return without throwing.
		assertNull(filterManager.findById(-1L));
		filterManager.delete(-1L);
		filterManager.setActive(unique("tasks"), -1L);
	}
}
