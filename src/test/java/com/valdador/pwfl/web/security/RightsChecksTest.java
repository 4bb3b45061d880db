/*
 * Logs in as admin and probes REST rights endpoints, .do actions and the rights admin screens.
 * Setup rows go directly into pm_rights, grouptable and pm_document_views through JDBC.
 * withOnlyTheRight, and withOnlyADocumentClassRight built on it, run checks while admin holds a
 * single right. After such a block admin has full rights again, which the adminMode check after
 * one block confirms. Names end in RUN so repeated runs do not collide.
 */
package com.valdador.pwfl.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Rights checks for the REST controllers, document-class rights probes, admin-mode probe,
 * plugin right holders, admin tab, system and module rights, system rights screens, the admin changes and another
 * user's document views that need the admin right, the changes and admin pages that need a login.
 * The unlicensed program lets only the administrator log in, so rights below full ones are checked by
 * lending the administrator a single document-class right for a while.
 */
class RightsChecksTest extends WebAppTestBase {

	/**
	 * At most six base-36 characters that make group and view names unique per run.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);

	@Test
	void administratorHasFullRights() throws Exception {
		login("admin", "enhydra");
		// With full rights, adminMode is true, the system message answers 200, and the archive
		// right on document class 5 is true.
		assertEquals("true", get("/api/authorization/adminMode").body());
		assertEquals(200, get("/api/systemMessage").statusCode());
		assertEquals("true", get("/api/rights/documentclass/5/release/archive").body());
		HttpResponse<String> admin = get("/Admin.do");
		assertTrue(admin.body().contains("activeTab: Admin.do"), admin.body());
	}

	@Test
	void partialRightsAreRefusedWhereFullRightsAreNeeded() throws Throwable {
		login("admin", "enhydra");
		withOnlyADocumentClassRight(() -> {
			assertEquals("false", get("/api/authorization/adminMode").body());
			HttpResponse<String> refused = get("/api/systemMessage");
			// A partial right gets 401 with an empty body from the system message endpoint.
			assertEquals(401, refused.statusCode());
			assertEquals("", refused.body());
			// The lent right is on class 5, so modify there is true. Class 6 is not covered, so
			// delete is false.
			assertEquals("true", get("/api/rights/documentclass/5/modify").body());
			assertEquals("false", get("/api/rights/documentclass/6/delete").body());
			// The partial-rights listing for admin shows the docclasses section.
			String partial = get("/api/rights/partial?resourceName=admin&isGroup=false").body();
			assertTrue(partial.contains("\"section\":\"docclasses\""), partial);
		});
		// After the block, adminMode is true again.
		assertEquals("true", get("/api/authorization/adminMode").body());
	}

	@Test
	void adminChangesAndOtherUsersDocumentViewsAreRefusedWithoutTheAdminRight() throws Throwable {
		String group = "keeps" + RUN;
		String documentView;
		try (Connection db = db()) {
			// Gives the group the system.reports right, so the checks afterwards can show that the
			// refused changes left it as it was.
			execute(db, "insert into pm_rights(rightlevel, resourcename, isgroup) values (?, ?, true)", "system.reports", group);
			// A document view owned by user jan. returning id gives the new id, read as a string
			// for the URLs.
			try (PreparedStatement ps = db.prepareStatement("insert into pm_document_views(document_view_name, user_id, amount)"
					+ " values (?, ?, 1) returning id")) {
				ps.setString(1, "their documents " + RUN);
				ps.setString(2, "jan");
				try (ResultSet rows = ps.executeQuery()) {
					rows.next();
					documentView = rows.getString(1);
				}
			}
		}
		login("admin", "enhydra");
		withOnlyADocumentClassRight(() -> {
			// Every admin change and every edit of another user's view is answered with 302 while
			// admin holds only the class right.
			for (String refused : new String[] { "/AddSystemProtection.do?userName=" + group + "&systemModule=system&isGroup=true",
					"/DeleteSystemProtection.do?userId=" + group + "&isGroup=true&moduleId=system.reports",
					"/DeleteClassAssociation.do?associationId=0", "/DeleteDocumentTemplate.do?docTemplateId=0",
					"/DeleteIndex.do?docclassId=5&indexId=0", "/DeletePositionRole.do?positionId=0&roleId=0",
					"/DeleteDocClassConditionalProtection.do?protectionId=0&docclassId=5",
					"/DeleteDocClassProtection.do?docclassId=5&userName=" + group + "&isGroup=true",
					"/ChangeDocClassProtection.do?docclassId=5&userName=" + group + "&isGroup=true",
					"/AddDocClassProtection.do?docclassId=5&protectionSource=standardProtection&userName=" + group + "&isGroup=true",
					"/DeleteDocumentView.do?documentViewId=" + documentView,
					"/ChangeDocumentView.do?source=EditDocumentView&documentViewId=" + documentView,
					"/SuspendAdvanceSearchedProcesses.do?searchId=0&amount=0", "/ResumeAdvanceSearchedProcesses.do?searchId=0&amount=0" }) {
				assertEquals(302, get(refused).statusCode(), refused);
			}
		});
		// The group still has system.reports and did not get system, so the refused add and delete
		// changed nothing.
		String table = get("/RightsAdmin.do?type=table").body();
		assertTrue(table.contains("<td>" + group + "</td><td>true</td><td>system.reports</td>"), table);
		assertFalse(table.contains("<td>" + group + "</td><td>true</td><td>system</td>"), table);
		// The view row still exists, so the refused delete did not run.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select count(*) from pm_document_views where id = ?")) {
			ps.setLong(1, Long.parseLong(documentView));
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				assertEquals(1, rows.getInt(1));
			}
		}
	}

	@Test
	void changesAndAdminPagesNeedALogin() throws Exception {
		// Without a login, each page answers 302 with a Location ending in /Login.do.
		for (String page : new String[] { "/DeleteSystemProtection.do?userId=nobody&isGroup=false&moduleId=system.reports",
				"/DeleteClassAssociation.do?associationId=0", "/DeletePositionRole.do?positionId=0&roleId=0",
				"/DeleteDocClassConditionalProtection.do?protectionId=0&docclassId=5", "/EditActivity.do?activityId=a&procTypeId=p",
				"/SearchPosition.do", "/EditIndex.do?docclassId=5&indexId=0", "/ShowViewVariables.do?viewId=0",
				"/DeleteDocClassProtection.do?docclassId=5&userName=nobody&isGroup=false", "/AddDelegation.do", "/SearchDelegation.do",
				"/DeleteDelegation.do?delegationId=0", "/FilterViews.do", "/ShowDocumentAssociations.do?docClassId=5" }) {
			HttpResponse<String> response = get(page);
			assertEquals(302, response.statusCode(), page);
			assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/Login.do"), page);
		}
	}

	@Test
	void systemAndModuleRightsAreGivenListedAndTaken() throws Throwable {
		String group = "rights" + RUN;
		try (Connection db = db()) {
			execute(db, "insert into grouptable(name, description) values (?, ?)", group, "Rights test");
		}
		login("admin", "enhydra");
		assertTrue(get("/AddingSystemRights.do").body().contains("mainRights"));

		// The module id uses underscores, while the permissions endpoint takes the dotted plugin
		// id org.example.plugin.
		HttpResponse<String> added = post("/AddSystemProtection.do",
				Map.of("userName", group, "systemModule", "system.plugins.org_example_plugin", "isGroup", "true"));
		assertTrue(added.body().contains("Right was added"), added.body());
		assertTrue(get("/api/plugins/org.example.plugin/permissions").body()
				.contains("{\"resource\":\"" + group + "\",\"group\":true}"));

		// a user holding the right to another plugin only does not take this plugin's right
		withOnlyTheRight("system.plugins.another_plugin",
				() -> get("/DeletePluginRight.do?pluginId=org_example_plugin&resource=" + group + "&group=true"));
		// The group is still listed after the refused delete.
		assertTrue(get("/api/plugins/org.example.plugin/permissions").body().contains("\"resource\":\"" + group + "\""));

		post("/AddSystemProtection.do", Map.of("userName", group, "systemModule", "system.reports", "isGroup", "true"));
		String flat = get("/RightsAdmin.do?type=flat").body();
		// The flat screen shows the module's label, Reports;, while the table screen shows its id,
		// system.reports.
		assertTrue(flat.contains("<td>" + group + "</td><td>true</td><td>Reports; </td>"), flat);
		String table = get("/RightsAdmin.do?type=table").body();
		assertTrue(table.contains("<td>" + group + "</td><td>true</td><td>system.reports</td>"), table);
		assertTrue(get("/ShowDetailRights.do").body().contains("defaultTab: rights"));

		HttpResponse<String> deleted = get("/DeleteSystemProtection.do?userId=" + group + "&isGroup=true&moduleId=system.reports");
		assertTrue(deleted.body().contains("Right was deleted"), deleted.body());
		assertFalse(get("/RightsAdmin.do?type=table").body().contains("<td>" + group + "</td><td>true</td><td>system.reports</td>"));

		// the flat screen takes all remaining system rights of the group at once
		HttpResponse<String> flatDeleted = get("/DeleteFlatSystemProtection.do?userId=" + group + "&isGroup=true&deletePartialRights=true");
		assertTrue(flatDeleted.body().contains("Right was deleted"), flatDeleted.body());
		// The flat delete also removed the plugin right, so the permissions list is empty.
		assertEquals("[]", get("/api/plugins/org.example.plugin/permissions").body());
	}

	/** Runs the checks while the administrator holds one document-class right instead of the whole rights tree. */
	private static void withOnlyADocumentClassRight(Executable checks) throws Throwable {
		// The lent right covers document class 5 only, which is why the class 5 probes answer true
		// and the class 6 probe answers false.
		withOnlyTheRight("system.archive.docclasses.5", checks);
	}
}
