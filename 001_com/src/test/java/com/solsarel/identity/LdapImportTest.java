package com.solsarel.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.ldap.LDAPConfiguration;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.Test;

/**
 * Job 5: LDAP group import (IdentityManager.createUsersFromLdapGroup -> SimpleLdapHelper.importSingleGroup)
 * from an in-memory directory, configured by tim-ldap.properties.
 */
public class LdapImportTest extends CoreTestBase {

	@Test
	public void aGroupIsImportedWithItsMembers() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=loom,dc=example");
		config.addAdditionalBindCredentials("cn=admin,dc=loom,dc=example", "secret");
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		String user = unique("dave");
		String group = unique("team");
		directory.add("dn: dc=loom,dc=example", "objectClass: top", "objectClass: domain", "dc: loom");
		directory.add("dn: ou=people,dc=loom,dc=example", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups,dc=loom,dc=example", "objectClass: organizationalUnit", "ou: groups");
		directory.add("dn: uid=" + user + ",ou=people,dc=loom,dc=example", "objectClass: inetOrgPerson", "uid: " + user, "cn: Dave Doe",
				"sn: Doe", "givenName: Dave", "mail: " + user + "@loom.example");
		directory.add("dn: cn=" + group + ",ou=groups,dc=loom,dc=example", "objectClass: groupOfNames", "cn: " + group,
				"member: uid=" + user + ",ou=people,dc=loom,dc=example");
		directory.startListening();
		try {
			LDAPConfiguration.properties = DefaultConfiguration.getProperties(LDAPConfiguration.PROPERTIES_FILENAME);
			LDAPConfiguration.properties.setProperty("port", String.valueOf(directory.getListenPort()));

			Group imported = bean(IdentityManagerImpl.class).createUsersFromLdapGroup("cn=" + group + ",ou=groups,DC=loom,DC=example", null, null, null);
			commit();
			assertNotNull(imported);
			assertEquals(group, imported.getName());
			User dave = bean(IdentityManagerImpl.class).getUserByNameAndClient(user, client("super"));
			assertNotNull(dave);
			assertEquals(user + "@loom.example", dave.getEmail());
		} finally {
			LDAPConfiguration.properties = null;
			directory.shutDown(true);
		}
	}
}
