/*
 * Local EJB contract for autocomplete lookups: text values for a filter field, identity and
 * process definition suggestions, and emptying the users-by-group suggestions cache.
 */
package com.solsarel.autocomplete;

import com.solsarel.autocomplete.dto.AutocompleteResult;

import java.util.List;

import javax.ejb.Local;

@Local
public interface AutocompleteManager {
    List<String> autocompleteForFilter(String entity, String field, String prefix, String base);
    List<AutocompleteResult> autocompleteForIdentities(final String entity, final String query, final Long groupId, boolean noCache);
    List<AutocompleteResult> autocompleteForProcessDefinitions(final String query);
    void clearUsersByGroupAutocompleteCache();
}
