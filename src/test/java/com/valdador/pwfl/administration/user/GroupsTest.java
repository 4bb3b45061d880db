/*
 * Sets up groups and members directly in the database, then checks the group list, a group's page
 * and the group picker. displaytag's ParamEncoder gives the table-specific names of the
 * sort-column and sort-order parameters for the table with id "group". The sort test uses those
 * names to request a column and a direction.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.util.Map;

import org.displaytag.util.ParamEncoder;
import org.junit.jupiter.api.Test;

/**
 * Groups list and groups and membership: the administration list of groups and a group's page with its
 * members, sorted as the member table asks; the group picker lists the groups and filters them by name and description.
 */
class GroupsTest extends WebAppTestBase {

	/**
	 * Shared name; the sort test appends "s" to work on a group of its own.
	 */
	private final String group = "sales" + UserRows.RUN;

	@Test
	void groupListLeadsToTheGroupWithItsMembers() throws Exception {
		try (Connection db = db()) {
			long id = UserRows.group(db, group, "Sales team");
			UserRows.member(db, id, UserRows.user(db, "gm1" + UserRows.RUN, "Gerd", "Adler", "secret1", true));
			UserRows.member(db, id, UserRows.user(db, "gm2" + UserRows.RUN, "Gina", "Zander", "secret1", true));
			// This user belongs to no group, so he must not appear on the group's page.
			UserRows.user(db, "gm3" + UserRows.RUN, "Otto", "Outside", "secret1", true);
		}
		login("admin", "enhydra");

		String list = get("/GroupAdmin.do").body();
		assertTrue(list.contains("EditGroup.do?groupId=" + group + "\">" + group + "</a></td><td>Sales team</td>"), list);

		String page = get("/EditGroup.do?groupId=" + group).body();
		assertTrue(page.contains("description: Sales team"), page);
		// totalCount 2 counts the two members; the outsider is excluded.
		assertTrue(page.contains("totalCount: 2"), page);
		assertTrue(page.contains("gm1" + UserRows.RUN) && page.contains("gm2" + UserRows.RUN), page);
		assertTrue(!page.contains("gm3" + UserRows.RUN), page);
	}

	@Test
	void memberTableSortsByTheChosenColumn() throws Exception {
		try (Connection db = db()) {
			long id = UserRows.group(db, group + "s", "Sorted");
			UserRows.member(db, id, UserRows.user(db, "gs1" + UserRows.RUN, "Berta", "Alpha", "secret1", true));
			UserRows.member(db, id, UserRows.user(db, "gs2" + UserRows.RUN, "Anton", "Omega", "secret1", true));
		}
		login("admin", "enhydra");
		ParamEncoder table = new ParamEncoder("group");
		// Sorts on column 2. The trailing ampersand lets the order parameter be appended.
		String base = "/EditGroup.do?tableQuery=true&groupId=" + group + "s&" + table.encodeParameterName("s") + "=2&";

		// column 2 is the last name; order 1 is descending
		String descending = get(base + table.encodeParameterName("o") + "=1").body();
		// The first names run the other way round (Anton Omega, Berta Alpha), so sorting by first
		// name would give the opposite order. These checks therefore prove that the sort uses the
		// last name.
		assertTrue(descending.indexOf("Omega") < descending.indexOf("Alpha"), descending);
		String ascending = get(base + table.encodeParameterName("o") + "=2").body();
		assertTrue(ascending.indexOf("Alpha") < ascending.indexOf("Omega"), ascending);
		// an unknown column sorts by user name
		String byName = get("/EditGroup.do?groupId=" + group + "s&" + table.encodeParameterName("s") + "=9").body();
		assertTrue(byName.indexOf("gs1") < byName.indexOf("gs2"), byName);
	}

	@Test
	void pickerListsTheGroupsAndFiltersThem() throws Exception {
		try (Connection db = db()) {
			UserRows.group(db, "pick" + UserRows.RUN + "a", "Picker alpha");
			UserRows.group(db, "pick" + UserRows.RUN + "b", "Picker beta");
		}
		login("admin", "enhydra");

		// Without a filter the picker lists both new groups, each with its description.
		String all = get("/GetGroupList.do").body();
		assertTrue(all.contains(">pick" + UserRows.RUN + "a</td><td>Picker alpha<")
				&& all.contains(">pick" + UserRows.RUN + "b</td><td>Picker beta<"), all);
		// The name filter matches both groups, and only "Picker beta" matches the description
		// "beta", so only group b remains.
		String filtered = post("/GetGroupList.do", Map.of("tableAction", "true", "searchGroupName", "pick" + UserRows.RUN,
				"searchGroupDesc", "beta")).body();
		assertTrue(filtered.contains(">pick" + UserRows.RUN + "b<") && !filtered.contains(">pick" + UserRows.RUN + "a<"), filtered);
	}
}
