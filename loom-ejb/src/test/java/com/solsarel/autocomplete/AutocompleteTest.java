/*
 * Asks AutocompleteManagerImpl, as the super admin, for users matching "dmi". It expects a
 * non-empty list in which each label contains that text, ignoring case, and each entity class is
 * User.
 */
package com.solsarel.autocomplete;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.autocomplete.dto.AutocompleteResult;
import com.solsarel.identity.entities.User;

import java.util.List;

import org.junit.Test;

/**
 * Autocomplete of identities (AutocompleteManager, REST /AutocompleteManager/autocomplete/identities/User).
 */
public class AutocompleteTest extends CoreTestBase {

	@Test
	public void usersAreSuggestedByPartOfTheirName() throws Exception {
		List<AutocompleteResult> results = bean(AutocompleteManagerImpl.class).autocompleteForIdentities("User", "dmi", null, true);
		assertFalse(results.isEmpty());
		for (AutocompleteResult result : results) {
			assertTrue(result.getLabel(), result.getLabel().toLowerCase().contains("dmi"));
			assertTrue(User.class.equals(result.getEntityClass()));
		}
	}
}
