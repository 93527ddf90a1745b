/*
 * Integration tests that call the dashboard manager beans against the unit-test persistence unit
 * and check what they store and return. Tests that need beans get them from bean(), which injects
 * a bean as ADMIN. It then walks the bean and its @EJB fields, giving every @PersistenceContext
 * field the one InjectionHelper.entityManager and every SessionContextImpl the admin User as
 * caller. Where a later step must read what an earlier one wrote, the test calls
 * InjectionHelper.endTransaction() and builds fresh beans. The two Word report tests use
 * WordTemplateProcessor alone, on docx templates built in memory with docx4j, and check the XML of
 * the filled document.
 */
package com.solsarel.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.dashboard.beans.impl.DashboardManagerImpl;
import com.solsarel.dashboard.beans.impl.DatasourceManagerImpl;
import com.solsarel.dashboard.beans.impl.ExternalViewManagerImpl;
import com.solsarel.dashboard.beans.impl.QueryManagerImpl;
import com.solsarel.dashboard.beans.impl.VariableDefinitionManagerImpl;
import com.solsarel.dashboard.beans.impl.WidgetResultExportManagerImpl;
import com.solsarel.dashboard.dto.DashboardAssignmentDTO;
import com.solsarel.dashboard.dto.DashboardDTO;
import com.solsarel.dashboard.dto.DashboardPreferencesDTO;
import com.solsarel.dashboard.dto.DatasourceDefinitionDTO;
import com.solsarel.dashboard.dto.ExternalViewDTO;
import com.solsarel.dashboard.dto.FilterDTO;
import com.solsarel.dashboard.dto.VariableDefinitionDTO;
import com.solsarel.dashboard.dto.WidgetConfigurationDTO;
import com.solsarel.dashboard.dto.VariableDTO;
import com.solsarel.dashboard.dto.WidgetDTO;
import com.solsarel.dashboard.entities.Dashboard;
import com.solsarel.dashboard.entities.DashboardAssignment;
import com.solsarel.dashboard.entities.DashboardPreferences;
import com.solsarel.dashboard.entities.DashboardReport;
import com.solsarel.dashboard.entities.DatasourceDefinition;
import com.solsarel.dashboard.entities.ExternalView;
import com.solsarel.dashboard.entities.VariableDefinition;
import com.solsarel.dashboard.entities.VirtualWidget;
import com.solsarel.dashboard.entities.Widget;
import com.solsarel.dashboard.entities.WidgetConfiguration;
import com.solsarel.dashboard.utils.WordTemplateProcessor;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.User;
import com.solsarel.util.InitDB;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.unittest.SessionContextImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ejb.EJB;

import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.hibernate.jpa.AvailableSettings;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dashboard beans built by InjectionHelper, called as the admin of the super client InitDB seeds.
 */
public class DashboardJobsTest {

	/**
	 * Email of the caller: bean() passes it to InjectionHelper.inject and loads the caller User by
	 * it, and the preferences test reads the user id by it.
	 */
	private static final String ADMIN = "admin@super.clients.example";

	/**
	 * Runs once before all tests: puts an EntityManagerFactory that knows the dashboard entities
	 * into InjectionHelper's private static field, then seeds the super client.
	 */
	@BeforeClass
	public static void seedSuperClient() throws Exception {
		// in the server the entities of this jar join dooris-portal through its <jar-file>; here UNIT_TEST gets them handed in
		Field factory = InjectionHelper.class.getDeclaredField("entityManagerFactory");
		factory.setAccessible(true);
		// A factory already present is kept as it is; only when there is none is one created with
		// the entity list below.
		if (factory.get(null) == null) {
			// Hibernate's LOADED_CLASSES setting adds the ten listed entity classes to the unit
			// named by strUNIT_NAME.
			factory.set(null, Persistence.createEntityManagerFactory(InjectionHelper.strUNIT_NAME, Collections.singletonMap(AvailableSettings.LOADED_CLASSES,
					Arrays.asList(Dashboard.class, DashboardAssignment.class, DashboardPreferences.class, DashboardReport.class, DatasourceDefinition.class,
							ExternalView.class, VariableDefinition.class, Widget.class, VirtualWidget.class, WidgetConfiguration.class))));
		}
		new InitDB().createSuperClient();
	}

	/**
	 * After every test, hands the shared entity manager's open transaction to
	 * InjectionHelper.endTransaction.
	 */
	@After
	public void commit() throws Exception {
		// the Word report cases call no bean, so they leave no transaction open
		if (InjectionHelper.entityManager.isOpen()) {
			InjectionHelper.endTransaction();
		}
	}

	/**
	 * As in the container, all beans of one call share the caller's persistence context, and the
	 * caller principal is the logged-in User (as LoomLoginModule hands it on).
	 */
	private static <T> T bean(Class<T> beanClass) throws Exception {
		// newInstance needs a public no-argument constructor on the bean class.
		T bean = beanClass.newInstance();
		InjectionHelper.inject(bean, ADMIN);
		// getSingleResult throws unless exactly one user has this email, so the seeded admin must
		// exist and be unique.
		User caller = InjectionHelper.entityManager.createQuery("select u from " + User.class.getName() + " u where u.email = :email", User.class)
				.setParameter("email", ADMIN).getSingleResult();
		// The IdentityHashMap is the visited set; it compares beans by reference, so a bean
		// reached twice through @EJB fields is handled once.
		share(bean, caller, new IdentityHashMap<Object, Object>());
		return bean;
	}

	private static void share(Object bean, User caller, Map<Object, Object> shared) throws Exception {
		// Null @EJB fields, and beans already in the map (put returns the earlier value), end the
		// walk here; this is what stops cycles between beans that reference each other.
		if (bean == null || shared.put(bean, bean) != null) {
			return;
		}
		// getDeclaredFields lists only the class's own fields, so fields declared in a superclass
		// are neither replaced nor walked.
		for (Field field : bean.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			// The branches exclude each other: a @PersistenceContext field is replaced and
			// inspected no further, and only fields whose current value is a SessionContextImpl
			// get the caller.
			if (field.getAnnotation(PersistenceContext.class) != null) {
				// Overwrites whatever entity manager inject set, so every bean of the walk uses
				// InjectionHelper.entityManager.
				field.set(bean, InjectionHelper.entityManager);
			} else if (field.get(bean) instanceof SessionContextImpl) {
				((SessionContextImpl) field.get(bean)).setCallerPrincipal(caller);
			} else if (field.getAnnotation(EJB.class) != null) {
				share(field.get(bean), caller, shared);
			}
		}
	}

	/**
	 * Saving a new dashboard returns a positive id; saving the same DTO again with that id set
	 * updates that row, as the layout read back shows, 2 then 3.
	 */
	@Test
	public void savedDashboardIsFoundByNameAndUpdatedInPlace() throws Exception {
		DashboardManagerImpl dashboardManager = bean(DashboardManagerImpl.class);
		// The nanoTime suffix makes the name unique, so getDashboardByName finds only this test's
		// row.
		String name = "Ops" + System.nanoTime();
		DashboardDTO dashboard = new DashboardDTO();
		dashboard.setName(name);
		dashboard.setPublicUse(true);
		dashboard.setDefaultDashboard(false);
		dashboard.setManualExecution(false);
		dashboard.setLayout(2);

		long id = dashboardManager.saveDashboard(dashboard);
		assertTrue(id > 0);
		dashboard.setId(id);
		dashboard.setLayout(3);
		assertEquals(id, dashboardManager.saveDashboard(dashboard));

		DashboardDTO found = dashboardManager.getDashboardByName(name);
		assertEquals(id, found.getId());
		assertEquals(3, found.getLayout());
		// The creation user name comes from the caller, the seeded admin, since the DTO never sets
		// it.
		assertEquals("admin", found.getCreationUserName());
	}

	@Test
	public void widgetQueryGetsItsVariablesFiltersAndTheCurrentClientOfItsSession() throws Exception {
		QueryManagerImpl queryManager = bean(QueryManagerImpl.class);
		VariableDTO region = new VariableDTO();
		region.setName("region");
		region.setType(0);
		region.setValue("north");

		// :region is bound from the VariableDTO named region, and the filter on column a with
		// value "nor" still lets the row with a = north through, as the end of the result shows.
		String result = queryManager.execute("select * from (select :region as a, @current_client_id as c) t", new VariableDTO[] { region },
				new FilterDTO[] { new FilterDTO("a", "nor") });

		// Id of the super client, the admin's client, which @current_client_id must have been
		// replaced with.
		long clientId = InjectionHelper.entityManager.createQuery("select c.id from " + Client.class.getName() + " c where c.name = 'super'", Long.class)
				.getSingleResult();
		// The result starts with the header row, column names a and c each followed by its marker,
		// and ends with the data row; with client id 1 it would end "northTIMDLM11TIMDLM2".
		assertTrue(result, result.startsWith("aTIMDLM1cTIMDLM2") && result.endsWith("northTIMDLM1" + clientId + "TIMDLM2"));
	}

	/**
	 * Exports a virtual widget's result by widget name as JSON, and checks that a widget whose
	 * query is an update yields "{}".
	 */
	@Test
	public void virtualWidgetResultIsExportedAsJsonUnlessItsQueryChangesData() throws Exception {
		DashboardManagerImpl dashboardManager = bean(DashboardManagerImpl.class);
		String sales = "Sales" + System.nanoTime();
		String purge = "Purge" + System.nanoTime();
		dashboardManager.saveWidget(virtualWidget(sales, "select 'north' as region, 7 as amount;"));
		dashboardManager.saveWidget(virtualWidget(purge, "update LOOM_WIDGET set type = type where 1 = 0"));
		// Both widgets are saved in this bean's transaction, which is ended before the export bean
		// is built.
		InjectionHelper.endTransaction();

		WidgetResultExportManagerImpl exportManager = bean(WidgetResultExportManagerImpl.class);
		// For "select 'north' as region, 7 as amount" the first column gives the labels,
		// ["north"], and each further column a dataset labelled with its name, here amount with
		// data [7].
		JSONObject json = new JSONObject(exportManager.export(sales));
		assertEquals(sales, json.getString("widgetName"));
		assertEquals("north", json.getJSONArray("labels").getString(0));
		assertEquals("amount", json.getJSONArray("datasets").getJSONObject(0).getString("label"));
		assertEquals(7, json.getJSONArray("datasets").getJSONObject(0).getJSONArray("data").getInt(0));
		// The where 1 = 0 matches no row, so the table stays as it was; the export returns the
		// empty object for this widget.
		assertEquals("{}", exportManager.export(purge));
	}

	private static WidgetDTO virtualWidget(String name, String query) {
		WidgetDTO widget = new WidgetDTO();
		widget.setState("VIRTUAL");
		widget.setName(name);
		widget.setType("table");
		widget.setQuery(query);
		return widget;
	}

	/**
	 * A saved datasource comes back after the two built-in ones with its password as given, while
	 * the stored entity holds it with an "$enc$" prefix.
	 */
	@Test
	public void datasourcesStartWithTheTwoBuiltInOnesAndKeepPasswordsEncoded() throws Exception {
		DatasourceManagerImpl datasourceManager = bean(DatasourceManagerImpl.class);
		DatasourceDefinitionDTO sales = new DatasourceDefinitionDTO();
		sales.setName("Sales" + System.nanoTime());
		sales.setConnectionUrl("jdbc:mysql://localhost:3306/sales");
		sales.setUsername("sales");
		sales.setPassword("secret");
		datasourceManager.updateDatasources(Arrays.asList(sales));

		List<DatasourceDefinitionDTO> datasources = datasourceManager.getDatasources();
		// Indexes 0 and 1 are the two built-in datasources, ahead of any saved one.
		assertEquals("T!M", datasources.get(0).getName());
		assertEquals("Common DS", datasources.get(1).getName());
		DatasourceDefinitionDTO stored = datasources.stream().filter(one -> one.getName().equals(sales.getName())).findFirst().get();
		assertEquals("secret", stored.getPassword());
		// find reads the entity through the shared entity manager, without the DTO mapping that
		// returned "secret" above.
		assertTrue(InjectionHelper.entityManager.find(DatasourceDefinition.class, stored.getId()).getPassword().startsWith("$enc$"));
	}

	/**
	 * Moves a saved datasource to another client directly through the entity manager, then checks
	 * that updating and removing it by id as the super client's admin leaves the row in place with
	 * its old name.
	 */
	@Test
	public void datasourceOfAnotherClientIsNeitherChangedNorRemoved() throws Exception {
		DatasourceDefinitionDTO sales = new DatasourceDefinitionDTO();
		sales.setName("Sales" + System.nanoTime());
		sales.setPassword("secret");
		bean(DatasourceManagerImpl.class).updateDatasources(Arrays.asList(sales));
		InjectionHelper.endTransaction();
		Client other = bean(SystemManagerImpl.class).createClient("other" + System.nanoTime());
		DatasourceDefinition stored = InjectionHelper.entityManager.createQuery("select ds from " + DatasourceDefinition.class.getName() + " ds where ds.name = :name",
				DatasourceDefinition.class).setParameter("name", sales.getName()).getSingleResult();
		// The loaded entity is managed; the test relies on this change being written when the
		// transaction ends on the next line, without any bean call.
		stored.setClient(other);
		InjectionHelper.endTransaction();

		DatasourceManagerImpl datasourceManager = bean(DatasourceManagerImpl.class);
		// The id points the update at the other client's row; the changed name is what must not be
		// stored.
		sales.setId(stored.getId());
		sales.setName(sales.getName() + " changed");
		datasourceManager.updateDatasources(Arrays.asList(sales));
		datasourceManager.removeDatasource(stored.getId());
		InjectionHelper.endTransaction();

		// The bean returned is unused: the call is made for what bean() does to
		// InjectionHelper.entityManager before the find below.
		bean(DatasourceManagerImpl.class);
		// find returning the row at all shows the removal did not happen, and the unchanged name
		// shows the update did not.
		assertEquals(stored.getName(), InjectionHelper.entityManager.find(DatasourceDefinition.class, stored.getId()).getName());
	}

	/**
	 * An external view keeps the datasource id it was saved with, and -1 comes back as -1 for a
	 * view with no datasource.
	 */
	@Test
	public void externalViewsPointToTheirDatasourceOrToNone() throws Exception {
		DatasourceManagerImpl datasourceManager = bean(DatasourceManagerImpl.class);
		long tim = datasourceManager.getDatasources().get(0).getId();
		ExternalViewManagerImpl externalViewManager = bean(ExternalViewManagerImpl.class);
		String name = "Orders" + System.nanoTime();
		externalViewManager.updateExternalViews(Arrays.asList(externalView(name + "-tim", tim), externalView(name + "-none", -1L)));

		// Views are matched by their unique names, since getExternalViews can also return views
		// other tests saved.
		Map<String, Long> datasourceOfView = new HashMap<String, Long>();
		for (ExternalViewDTO view : externalViewManager.getExternalViews()) {
			datasourceOfView.put(view.getName(), view.getDsId());
		}
		assertEquals(Long.valueOf(tim), datasourceOfView.get(name + "-tim"));
		assertEquals(Long.valueOf(-1L), datasourceOfView.get(name + "-none"));
	}

	private static ExternalViewDTO externalView(String name, long datasourceId) {
		ExternalViewDTO view = new ExternalViewDTO();
		view.setName(name);
		view.setQuery("select id, name from LOOM_CLIENT");
		view.setUpdateInterval(5);
		view.setDsId(datasourceId);
		return view;
	}

	/**
	 * update replaces the stored definitions with the list given, matched by name: after the
	 * second call year has the new query, month is added, and region, missing from that list, is
	 * gone.
	 */
	@Test
	public void variableDefinitionsAreSyncedByName() throws Exception {
		VariableDefinitionManagerImpl variableDefinitionManager = bean(VariableDefinitionManagerImpl.class);
		variableDefinitionManager.update(Arrays.asList(variableDefinition("year", "select 2024"), variableDefinition("region", "select 'north'")));
		variableDefinitionManager.update(Arrays.asList(variableDefinition("year", "select 2025"), variableDefinition("month", "select 1")));

		Map<String, String> queryOfVariable = new HashMap<String, String>();
		for (VariableDefinitionDTO definition : variableDefinitionManager.getAllVariableDefinitions()) {
			queryOfVariable.put(definition.getName(), definition.getQuery());
		}
		assertEquals("select 2025", queryOfVariable.get("year"));
		assertEquals("select 1", queryOfVariable.get("month"));
		assertFalse(queryOfVariable.containsKey("region"));
	}

	private static VariableDefinitionDTO variableDefinition(String name, String query) {
		VariableDefinitionDTO definition = new VariableDefinitionDTO();
		definition.setName(name);
		definition.setQuery(query);
		definition.setResultType("String");
		definition.setSingleResult(true);
		return definition;
	}

	/**
	 * Copying a dashboard by name copies its widget configurations onto the copy, pointing at the
	 * same widget rather than a new one and keeping the row.
	 */
	@Test
	public void copiedDashboardComesWithItsWidgets() throws Exception {
		DashboardManagerImpl dashboardManager = bean(DashboardManagerImpl.class);
		String name = "Board" + System.nanoTime();
		DashboardDTO dashboard = new DashboardDTO();
		dashboard.setName(name);
		dashboard.setPublicUse(false);
		dashboard.setDefaultDashboard(false);
		WidgetConfigurationDTO configuration = new WidgetConfigurationDTO();
		configuration.setDashboardId(dashboardManager.saveDashboard(dashboard));
		configuration.setWidgetId(dashboardManager.saveWidget(virtualWidget("Chart" + System.nanoTime(), "select 1 as a")));
		configuration.setCol(1);
		configuration.setRow(2);
		dashboardManager.saveWidgetConfiguration(configuration);
		// The configuration must be visible before copying, and the copy before reading it, so
		// each step ends the transaction and uses a fresh bean.
		InjectionHelper.endTransaction();
		long copyId = bean(DashboardManagerImpl.class).copyDashboard(name, name + " copy").getId();
		InjectionHelper.endTransaction();

		Set<WidgetConfigurationDTO> widgets = bean(DashboardManagerImpl.class).getDashboardWidgets(copyId);
		assertEquals(1, widgets.size());
		WidgetConfigurationDTO copied = widgets.iterator().next();
		assertEquals(configuration.getWidgetId(), copied.getWidgetId());
		assertEquals(copyId, copied.getDashboardId());
		assertEquals(2, copied.getRow());
	}

	/**
	 * Shares a dashboard with a group the admin belongs to, twice, and checks that the second
	 * share adds no assignment and that the admin sees the dashboard through the group.
	 */
	@Test
	public void dashboardSharedWithAGroupIsSeenByItsMembersAndSharedOnlyOnce() throws Exception {
		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		User admin = identityManager.getCurrentUser();
		Group group = identityManager.createGroup("Readers" + System.nanoTime(), admin.getClient(), admin);
		identityManager.addIdentityToGroup(admin.getId(), group.getId());
		InjectionHelper.endTransaction();
		DashboardManagerImpl dashboardManager = bean(DashboardManagerImpl.class);
		DashboardDTO dashboard = new DashboardDTO();
		dashboard.setName("Shared" + System.nanoTime());
		dashboard.setPublicUse(false);
		dashboard.setDefaultDashboard(false);
		long id = dashboardManager.saveDashboard(dashboard);
		DashboardAssignmentDTO assignment = new DashboardAssignmentDTO();
		assignment.setDashboardId(id);
		assignment.setGroupId(group.getId());
		assignment.setDashboardName(dashboard.getName());

		long assignmentId = dashboardManager.shareDashboard(assignment);
		// Sharing the same dashboard with the same group again returns the first assignment's id,
		// and the count of 1 below shows no second row was made.
		assertEquals(assignmentId, dashboardManager.shareDashboard(assignment));
		InjectionHelper.endTransaction();

		dashboardManager = bean(DashboardManagerImpl.class);
		assertEquals(1, dashboardManager.getDashboardAssignments(id).size());
		assertTrue(dashboardManager.getAllDashboardsSharedTo(admin.getId()).stream().anyMatch(one -> one.getId() == id));
	}

	/**
	 * With a default dashboard set, getStandardDashboard returns it; once the default is cleared
	 * it returns the last opened one.
	 */
	@Test
	public void standardDashboardIsTheUsersDefaultElseTheLastOpenedOne() throws Exception {
		DashboardManagerImpl dashboardManager = bean(DashboardManagerImpl.class);
		long userId = InjectionHelper.entityManager.createQuery("select u.id from " + User.class.getName() + " u where u.email = :email", Long.class)
				.setParameter("email", ADMIN).getSingleResult();
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			DashboardDTO dashboard = new DashboardDTO();
			dashboard.setName("Pref" + i + System.nanoTime());
			dashboard.setPublicUse(false);
			dashboard.setDefaultDashboard(false);
			ids[i] = dashboardManager.saveDashboard(dashboard);
		}
		DashboardPreferencesDTO preferences = new DashboardPreferencesDTO();
		preferences.setUserId(userId);
		preferences.setDefaultDashboardId(ids[0]);
		preferences.setLastOpenedDashboardId(ids[1]);
		dashboardManager.saveDashboardPreferences(preferences);
		InjectionHelper.endTransaction();
		// ids[0], the default, wins over ids[1], the last opened one.
		assertEquals(Long.valueOf(ids[0]), bean(DashboardManagerImpl.class).getStandardDashboard().getId());
		InjectionHelper.endTransaction();

		// -1 leaves the last opened one as it is, 0 clears the default
		preferences.setDefaultDashboardId(0);
		preferences.setLastOpenedDashboardId(-1);
		bean(DashboardManagerImpl.class).saveDashboardPreferences(preferences);
		InjectionHelper.endTransaction();
		dashboardManager = bean(DashboardManagerImpl.class);
		assertEquals(ids[1], dashboardManager.getDashboardPreferences(userId).getLastOpenedDashboardId());
		// With default 0 the standard dashboard falls back to ids[1], still the last opened one
		// because -1 was sent.
		assertEquals(Long.valueOf(ids[1]), dashboardManager.getStandardDashboard().getId());
	}

	/**
	 * A template with tables for Sales and Stock is filled with rows for Sales only: the Sales
	 * placeholder becomes the cell text north, and the Stock placeholder a not-found notice naming
	 * the widget.
	 */
	@Test
	public void wordReportGetsItsWidgetTablesFilledAndANoticeForAWidgetWithoutResult() throws Exception {
		WordTemplateProcessor processor = new WordTemplateProcessor(wordTemplate("Sales", "Stock"));
		assertEquals(new HashSet<String>(Arrays.asList("Sales", "Stock")), processor.getWidgetNames());
		// Rows are lists of cell texts, here one row "region" and one row "north"; Stock has no
		// entry in the map.
		String xml = documentXml(processor.fillDocument(Collections.singletonMap("Sales", Arrays.asList(Arrays.asList("region"), Arrays.asList("north")))));
		assertTrue(xml, xml.contains(">north<") && !xml.contains("${widget.Sales}"));
		assertTrue(xml, xml.contains("Widget \"Stock\" not found in Dashboard") && !xml.contains("${widget.Stock}"));
	}

	/**
	 * Fills 32 one-widget templates on 8 threads, each with its own processor, and checks that
	 * each document holds its own widget's value.
	 */
	@Test
	public void wordReportsFilledAtTheSameTimeEachGetTheirOwnDocument() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<String>> filled = new ArrayList<Future<String>>();
			for (int i = 0; i < 32; i++) {
				String widget = "W" + i;
				byte[] template = wordTemplate(widget);
				filled.add(pool.submit(() -> {
					WordTemplateProcessor processor = new WordTemplateProcessor(template);
					processor.getWidgetNames();
					return documentXml(processor.fillDocument(Collections.singletonMap(widget, Arrays.asList(Arrays.asList("h"), Arrays.asList("value of " + widget)))));
				}));
			}
			// Futures are read in submission order, so result i must hold "value of Wi"; a
			// document holding another widget's value fails here.
			for (int i = 0; i < filled.size(); i++) {
				String xml = filled.get(i).get();
				assertTrue(xml, xml.contains(">value of W" + i + "<"));
			}
		} finally {
			// In finally, so the pool's threads are released even when an assertion or a task
			// fails.
			pool.shutdown();
		}
	}

	/** A document with one single-cell table per widget, its cell holding "${widget.<name>}". */
	private static byte[] wordTemplate(String... widgets) throws Exception {
		WordprocessingMLPackage template = WordprocessingMLPackage.createPackage();
		for (String widget : widgets) {
			// One row, one column, 9000 given as the cell width; the cell already holds a
			// paragraph, which the text run is added to.
			Tbl tbl = TblFactory.createTable(1, 1, 9000);
			Tc tc = (Tc) ((Tr) tbl.getContent().get(0)).getContent().get(0);
			R r = new R();
			Text text = new Text();
			text.setValue("${widget." + widget + "}");
			r.getContent().add(text);
			((P) tc.getContent().get(0)).getContent().add(r);
			template.getMainDocumentPart().addObject(tbl);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		template.save(out);
		return out.toByteArray();
	}

	/**
	 * Loads the filled docx back and returns its main part as XML text, which the tests search for
	 * cell texts such as ">north<".
	 */
	private static String documentXml(byte[] docx) throws Exception {
		return WordprocessingMLPackage.load(new ByteArrayInputStream(docx)).getMainDocumentPart().getXML();
	}
}
