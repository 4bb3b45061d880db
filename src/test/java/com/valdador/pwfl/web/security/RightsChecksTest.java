package com.valdador.pwfl.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rights checks for the REST controllers, document-class rights probes, admin-mode probe,
 * plugin right holders, admin tab, system and module rights, system rights screens.
 * The unlicensed program lets only the administrator log in, so rights below full ones are checked by
 * lending the administrator a single document-class right for a while.
 */
class RightsChecksTest extends WebAppTestBase {

	private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);

	@Test
	void administratorHasFullRights() throws Exception {
		login("admin", "enhydra");
		assertEquals("true", get("/api/authorization/adminMode").body());
		assertEquals(200, get("/api/systemMessage").statusCode());
		assertEquals("true", get("/api/rights/documentclass/5/release/archive").body());
		HttpResponse<String> admin = get("/Admin.do");
		assertTrue(admin.body().contains("activeTab: Admin.do"), admin.body());
	}

	@Test
	void partialRightsAreRefusedWhereFullRightsAreNeeded() throws Exception {
		login("admin", "enhydra");
		try (Connection db = db()) {
			execute(db, "delete from pm_rights where resourcename = ? and isgroup = false and rightlevel = ?", "admin", "system");
			execute(db, "insert into pm_rights(rightlevel, resourcename, isgroup) values (?, ?, false)", "system.archive.docclasses.5", "admin");
			Authorization.clearRightsTree("admin");
			try {
				assertEquals("false", get("/api/authorization/adminMode").body());
				HttpResponse<String> refused = get("/api/systemMessage");
				assertEquals(401, refused.statusCode());
				assertEquals("", refused.body());
				assertEquals("true", get("/api/rights/documentclass/5/modify").body());
				assertEquals("false", get("/api/rights/documentclass/6/delete").body());
				String partial = get("/api/rights/partial?resourceName=admin&isGroup=false").body();
				assertTrue(partial.contains("\"section\":\"docclasses\""), partial);
			} finally {
				execute(db, "delete from pm_rights where resourcename = ? and isgroup = false and rightlevel = ?", "admin", "system.archive.docclasses.5");
				execute(db, "insert into pm_rights(rightlevel, resourcename, isgroup) select ?, ?, false"
						+ " where not exists (select 1 from pm_rights where rightlevel = ? and resourcename = ? and isgroup = false)",
						"system", "admin", "system", "admin");
				Authorization.clearRightsTree("admin");
			}
		}
		assertEquals("true", get("/api/authorization/adminMode").body());
	}

	@Test
	void systemAndModuleRightsAreGivenListedAndTaken() throws Exception {
		String group = "rights" + RUN;
		try (Connection db = db()) {
			execute(db, "insert into grouptable(name, description) values (?, ?)", group, "Rights test");
		}
		login("admin", "enhydra");
		assertTrue(get("/AddingSystemRights.do").body().contains("mainRights"));

		HttpResponse<String> added = post("/AddSystemProtection.do",
				Map.of("userName", group, "systemModule", "system.plugins.org_example_plugin", "isGroup", "true"));
		assertTrue(added.body().contains("Right was added"), added.body());
		assertTrue(get("/api/plugins/org.example.plugin/permissions").body()
				.contains("{\"resource\":\"" + group + "\",\"group\":true}"));

		post("/AddSystemProtection.do", Map.of("userName", group, "systemModule", "system.reports", "isGroup", "true"));
		String flat = get("/RightsAdmin.do?type=flat").body();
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
		assertEquals("[]", get("/api/plugins/org.example.plugin/permissions").body());
	}

	private static void execute(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}
}
