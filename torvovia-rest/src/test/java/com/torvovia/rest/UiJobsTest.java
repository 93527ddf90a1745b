/*
 * Runs controller round trips. A GUI value is read back for its view, and a filter with one rule
 * is saved, found by view name and activated. Identity autocomplete must match sys.support from
 * the prefix sys.sup, and the per-node instance report must count the approve node.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.filter.dto.FilterDto;
import com.solsarel.filter.dto.FilterRuleDto;
import com.solsarel.pmon.StringLongMap;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** GUI settings, UI filters, autocomplete and reports. */
public class UiJobsTest extends JobsTestBase {

	@Test
	public void guiValueIsStoredPerView() throws Exception {
		String view = unique("view");

		call(GuiController.class).saveGuiValue(view, "cols=3");

		assertEquals("cols=3", call(GuiController.class).getGuiValue(view));
	}

	@Test
	public void filterIsSavedListedAndActivated() throws Exception {
		String view = unique("tasks");
		FilterDto filter = new FilterDto();
		filter.setViewName(view);
		filter.setFilterName("mine");
		// The rule list is set explicitly before getFilters().add is called on it.
		filter.setFilters(new ArrayList<FilterRuleDto>());
		FilterRuleDto rule = new FilterRuleDto();
		rule.setColumnName("name");
		rule.setFilterRules(Arrays.asList("check"));
		filter.getFilters().add(rule);

		FilterDto saved = call(FilterController.class).create(filter);
		assertEquals("mine", call(FilterController.class).findByViewName(view).get(0).getFilterName());

		// The filter is activated by view name and saved id, then reloaded by id to read its
		// active flag.
		call(FilterController.class).setActive(view, saved.getId());
		assertTrue(call(FilterController.class).findSingle(saved.getId()).isActive());
	}

	@Test
	public void identitiesAreCompletedByPrefix() throws Exception {
		assertTrue(call(AutocompleteController.class).autocompleteForIdentities("User", "sys.sup", null, true).stream()
				.anyMatch(s -> s.getLabel().contains("sys.support")));
	}

	@Test
	public void instancesAreCountedPerNode() throws Exception {
		startTaskProcess();

		// Report rows are cast to StringLongMap and the one named approve is picked. If no such
		// row exists, findFirst().get() throws NoSuchElementException.
		StringLongMap approve = (StringLongMap) call(ReportsController.class).instanceCountPerNode(TASK_PROCESS).stream()
				.filter(c -> "approve".equals(((StringLongMap) c).getName())).findFirst().get();
		// The test asserts at least one rather than exactly one, because the instance started here
		// is counted and earlier instances of TASK_PROCESS may be too.
		assertTrue(approve.getNumber() >= 1);
	}
}
