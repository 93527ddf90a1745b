/*
 * Makes a second schema, loom_ext, beside the test database and fills a two-column table. It then
 * registers a JdbcConnection to that schema for the super client and a named query on it, and
 * checks that the first two columns become the option keys and values. It also checks that the
 * test-mode run returns both rows.
 */
package com.solsarel.base;

import static org.junit.Assert.assertEquals;

import com.solsarel.CoreTestBase;
import com.solsarel.base.beans.impl.DbConnectionManagerImpl;
import com.solsarel.base.entities.JdbcConnection;
import com.solsarel.base.entities.SelectOptionBean;
import com.solsarel.util.InjectionHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

/**
 * Queries against an outside database (DbConnectionManager, a second MariaDB schema).
 */
public class DbConnectionTest extends CoreTestBase {

	@Test
	public void selectOptionsComeFromTheFirstTwoColumnsOfTheOutsideQuery() throws Exception {
		// Replaces the last path segment of the URL, so .../loom_test becomes .../loom_ext.
		String url = System.getProperty("hibernate.connection.url", "jdbc:mysql://localhost:3306/loom_test").replaceAll("/[^/]*$", "/loom_ext");
		// Connects without a schema, because loom_ext may not exist yet.
		try (Connection connection = DriverManager.getConnection(url.replace("/loom_ext", "/"), "loom", "loom");
				Statement statement = connection.createStatement()) {
			statement.execute("create database if not exists loom_ext");
			statement.execute("create table if not exists loom_ext.colours (k int, v varchar(20))");
			// Emptying the table first keeps the expected count at two when the schema is left
			// from an earlier run.
			statement.execute("delete from loom_ext.colours");
			statement.execute("insert into loom_ext.colours values (1, 'red'), (2, 'green')");
		}
		DbConnectionManagerImpl dbConnectionManager = bean(DbConnectionManagerImpl.class);
		JdbcConnection jdbc = new JdbcConnection();
		jdbc.setName(unique("ext"));
		jdbc.setClient(client("super"));
		jdbc.setJdbcUrl(url);
		jdbc.setJdbcDriverName("com.mysql.cj.jdbc.Driver");
		jdbc.setUserName("loom");
		jdbc.setPassword("loom");
		// Persisted through the shared entity manager in the transaction the bean call opened, so
		// the id exists for createQuery below.
		InjectionHelper.entityManager.persist(jdbc);
		String queryName = unique("colours");
		dbConnectionManager.createQuery(queryName, "select k, v from colours order by k", client("super").getId(), jdbc.getId());

		List<SelectOptionBean> options = dbConnectionManager.getSelectOptionsByQuery(queryName, null);
		assertEquals(2, options.size());
		// The int column comes back as text: 1 becomes "1".
		assertEquals("1", options.get(0).getKey());
		assertEquals("red", options.get(0).getValue());

		// the test mode runs the query as the client's timer user (JBossLoginContextFactory, domain "loom")
		assertEquals(2, dbConnectionManager.getResultSetAsWsEntityTestMode(queryName, null).size());
	}
}
