/*
 * Imports an LDAP group into the super client from an in-memory directory started per test. The
 * properties file supplies the LDAP settings, and the port is replaced with the directory's listen
 * port. The group DN is given once with upper-case and once with lower-case domain components. The
 * directory holds one person as the group's only member, and that member must arrive as a user
 * with the directory's mail address. Because SimpleLdapHelper keeps its connection in a static
 * cache, the lower-case test clears it before and after, and both tests reset the properties and
 * shut the directory down in finally.
 */
package com.solsarel.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.ldap.LDAPConfiguration;
import com.solsarel.util.Tupel;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * LDAP group import (IdentityManager.createUsersFromLdapGroup -> SimpleLdapHelper.importSingleGroup)
 * from an in-memory directory, configured by tim-ldap.properties.
 */
public class LdapImportTest extends CoreTestBase {

	@Test
	public void aGroupIsImportedWithItsMembers() throws Exception {
		String user = unique("dave");
		String group = unique("team");
		InMemoryDirectoryServer directory = directory(user, "Dave", group);
		try {
			// The settings are loaded fresh from the file, then only the port is overridden to
			// reach this test's directory.
			LDAPConfiguration.properties = DefaultConfiguration.getProperties(LDAPConfiguration.PROPERTIES_FILENAME);
			LDAPConfiguration.properties.setProperty("port", String.valueOf(directory.getListenPort()));

			// The DN spells the domain components as DC, while the directory's entries use dc.
			Group imported = bean(IdentityManagerImpl.class).createUsersFromLdapGroup("cn=" + group + ",ou=groups,DC=loom,DC=example", null, null, null);
			commit();
			assertNotNull(imported);
			assertEquals(group, imported.getName());
			// The imported member is looked up in the super client, and its e-mail comes from the
			// entry's mail attribute.
			User dave = bean(IdentityManagerImpl.class).getUserByNameAndClient(user, client("super"));
			assertNotNull(dave);
			assertEquals(user + "@loom.example", dave.getEmail());
		} finally {
			// The static properties are cleared so later tests do not connect to this directory's
			// port after it is shut down.
			LDAPConfiguration.properties = null;
			directory.shutDown(true);
		}
	}

	@Test
	public void aGroupGivenWithLowercaseDomainComponentsIsImported() throws Exception {
		String user = unique("erin");
		String group = unique("crew");
		InMemoryDirectoryServer directory = directory(user, "Erin", group);
		forgetLdapConnection();
		try {
			LDAPConfiguration.properties = DefaultConfiguration.getProperties(LDAPConfiguration.PROPERTIES_FILENAME);
			LDAPConfiguration.properties.setProperty("port", String.valueOf(directory.getListenPort()));

			Group imported = bean(IdentityManagerImpl.class).createUsersFromLdapGroup("cn=" + group + ",ou=groups,dc=loom,dc=example", null, null, null);
			commit();
			assertNotNull(imported);
			assertNotNull(bean(IdentityManagerImpl.class).getUserByNameAndClient(user, client("super")));
		} finally {
			LDAPConfiguration.properties = null;
			directory.shutDown(true);
			forgetLdapConnection();
		}
	}

	/** A started in-memory directory holding the user (given name, surname Doe) as the only member of the group. */
	private static InMemoryDirectoryServer directory(String user, String givenName, String group) throws Exception {
		// Every entry added below sits under this base DN, so it has to be configured before the
		// entries are added.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=loom,dc=example");
		// This allows a simple bind as the admin DN with this password, which the directory
		// otherwise would not know.
		config.addAdditionalBindCredentials("cn=admin,dc=loom,dc=example", "secret");
		// The interceptor rewrites ranged attribute requests, so the member list is served in
		// slices.
		config.addInMemoryOperationInterceptor(new RangeRetrieval());
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=loom,dc=example", "objectClass: top", "objectClass: domain", "dc: loom");
		directory.add("dn: ou=people,dc=loom,dc=example", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups,dc=loom,dc=example", "objectClass: organizationalUnit", "ou: groups");
		directory.add("dn: uid=" + user + ",ou=people,dc=loom,dc=example", "objectClass: inetOrgPerson", "uid: " + user,
				"cn: " + givenName + " Doe", "sn: Doe", "givenName: " + givenName, "mail: " + user + "@loom.example");
		directory.add("dn: cn=" + group + ",ou=groups,dc=loom,dc=example", "objectClass: groupOfNames", "cn: " + group,
				"member: uid=" + user + ",ou=people,dc=loom,dc=example");
		// Listening starts only after all entries exist, so the first search already finds the
		// group with its member.
		directory.startListening();
		return directory;
	}

	/** SimpleLdapHelper keeps its connection for a while; each directory of a test needs a new one. */
	@SuppressWarnings("unchecked")
	private static void forgetLdapConnection() throws Exception {
		// contextCache is a static field, so get(null) reads it. Its first element, typed Long, is
		// set to null, and the second element is left as it is.
		Field cache = SimpleLdapHelper.class.getDeclaredField("contextCache");
		cache.setAccessible(true);
		((Tupel<Long, ?>) cache.get(null)).setFirstElement(null);
	}

	/** The directory answers "member;range=0-1499" in slices, as Active Directory does. */
	private static class RangeRetrieval extends InMemoryOperationInterceptor {
		/**
		 * This splits an attribute such as member;range=0-1499 into member, 0 and 1499. Both
		 * bounds must be digits, so a request like member;range=1500-* does not match and is
		 * passed through unchanged.
		 */
		private static final Pattern RANGE = Pattern.compile("(\\w+);range=(\\d+)-(\\d+)");

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
			// For each matching attribute, the bounds are kept on the request and the search is
			// narrowed to the plain attribute. If several match, the last one decides.
			for (String attribute : request.getRequest().getAttributeList()) {
				Matcher matcher = RANGE.matcher(attribute);
				if (matcher.matches()) {
					request.setProperty("range", new String[] { matcher.group(1), matcher.group(2), matcher.group(3) });
					// A copy of the request is changed and set back, instead of altering the
					// intercepted request itself.
					SearchRequest all = request.getRequest().duplicate();
					all.setAttributes(matcher.group(1));
					request.setRequest(all);
				}
			}
		}

		@Override
		public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
			// The bounds stored at 211 travel with each entry returned for that search. Entries of
			// other searches have no such property and pass unchanged.
			String[] range = (String[]) result.getProperty("range");
			if (range != null) {
				Entry entry = result.getSearchEntry().duplicate();
				String[] values = entry.getAttributeValues(range[0]);
				// The full attribute is removed, so the entry carries only the ranged slice.
				entry.removeAttribute(range[0]);
				int left = Integer.parseInt(range[1]);
				int right = Integer.parseInt(range[2]);
				// If the attribute is missing or the start lies past the last value, the entry is
				// returned without the attribute at all.
				if (values != null && left < values.length) {
					// The range end becomes * once the slice reaches the last value. With 3
					// values, 0-1499 yields member;range=0-* holding all 3. With 2000 values, it
					// yields member;range=0-1499 holding values 0 to 1499.
					String end = right >= values.length - 1 ? "*" : range[2];
					entry.addAttribute(range[0] + ";range=" + left + "-" + end, Arrays.copyOfRange(values, left, Math.min(right + 1, values.length)));
				}
				result.setSearchEntry(entry);
			}
		}
	}
}
