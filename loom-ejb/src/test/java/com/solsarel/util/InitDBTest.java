/*
 * Runs InitDB.main against a new, empty schema next to the tests' database and checks what it
 * seeds. The schema is dropped and recreated over JDBC. InjectionHelper's static factory is then
 * swapped by reflection for one that points at the new schema, and it is restored in finally. The
 * super client must come out with a profile, a guest user and an admin that has the initial
 * password hash and the roles super and administrator.
 */
package com.solsarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.security.MD5Helper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.Test;

/**
 * The main InitDB seeds the super client on an empty schema (its own one, beside the tests' database) and ends.
 */
public class InitDBTest {

	@Test
	public void mainSeedsTheSuperClientOnAnEmptySchema() throws Exception {
		String strUrl = System.getProperty("loom.db.url", "jdbc:mysql://localhost:3306/loom_test").replaceAll("\\?.*", "");
		// The new schema takes the database name plus _initdb, for example loom_test_initdb.
		String strSchema = strUrl.substring(strUrl.lastIndexOf('/') + 1) + "_initdb";
		try (Connection connection = DriverManager.getConnection(strUrl, "loom", "loom"); Statement statement = connection.createStatement()) {
			// Dropping before creating makes the schema empty on every run, even after an earlier
			// run failed.
			statement.execute("DROP DATABASE IF EXISTS " + strSchema);
			statement.execute("CREATE DATABASE " + strSchema);
		}
		Field factoryField = InjectionHelper.class.getDeclaredField("entityManagerFactory");
		factoryField.setAccessible(true);
		// The tests' own factory is kept, so finally can put it back.
		Object testsFactory = factoryField.get(null);
		// The same persistence unit is used, with only the connection URL replaced by the new
		// schema's URL.
		EntityManagerFactory emptySchema = Persistence.createEntityManagerFactory(InjectionHelper.strUNIT_NAME,
				Collections.singletonMap("hibernate.connection.url", strUrl.substring(0, strUrl.lastIndexOf('/') + 1) + strSchema));
		factoryField.set(null, emptySchema);
		// The static entity manager is cleared together with the factory swap, and again in
		// finally.
		InjectionHelper.entityManager = null;
		try {
			CoreTestBase.runMain(InitDB.class, strUrl.substring(0, strUrl.lastIndexOf('/') + 1) + strSchema);

			// Injecting an InitDB as the super admin sets up InjectionHelper.entityManager for the
			// queries below.
			InjectionHelper.inject(new InitDB(), "admin@super.clients.example");
			Client client = (Client) InjectionHelper.entityManager.createQuery("select c from Client c where c.name = 'super'").getSingleResult();
			assertNotNull(client.getClientProfile());
			assertEquals("guest", client.getGuestUser().getName());
			User admin = (User) InjectionHelper.entityManager.createQuery("select u from User u where u.name = 'admin' and u.client = :c")
					.setParameter("c", client).getSingleResult();
			assertEquals(MD5Helper.getHash(DefaultConfiguration.getPropertyValue("initpass-super-admin")), admin.getPassword());
			Set<String> roles = new HashSet<String>();
			for (Role role : admin.getRoles()) {
				roles.add(role.getName());
			}
			assertTrue(roles.toString(), roles.contains("super") && roles.contains("administrator"));
			// The transaction is ended before finally switches the factory back.
			InjectionHelper.endTransaction();
		} finally {
			InjectionHelper.entityManager = null;
			factoryField.set(null, testsFactory);
			// The factory for the new schema is closed only after the tests' factory has been
			// restored.
			emptySchema.close();
		}
	}
}
