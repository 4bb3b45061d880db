/*
 * Checks saved search views through pages, the JSON API and the tables pm_usersearchviews,
 * pm_advancesearchvariables and pm_usersearchviewprotection. Most tests start a process, save a
 * view of it through the base class and then drive one page or call with that view's id. Results
 * are checked in the response or read back with single queries. One test hands a view to another
 * owner in the database and confirms that none of the admin's requests changes it.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.search.SearchModels;
import com.valdador.pwfl.search.SearchTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Saving the advanced-search form as a view and opening it in that form, replacing a saved view's criteria, running a
 * saved view, the variables of "my views", renaming a saved view, another user's view is not shared, switched, shown
 * or listed, the operation panel lists the views, a saved view as the start view, the row links that the list
 * decorator writes for "my views".
 */
class SavedSearchViewTest extends SearchTestBase {

	@Test
	void savedViewOpensInTheSearchForm() throws Exception {
		long viewId = saveView(startedProcess(), "form view", false);
		HttpResponse<String> form = get("/UseUserSearchViewVariables.do?viewId=" + viewId);
		assertEquals(200, form.statusCode(), form.body());
		assertTrue(form.body().contains("viewName: form view<"), form.body());
	}

	@Test
	void searchFormIsSavedAsAViewAndOpened() throws Exception {
		startedProcess();
		// The nanoTime suffix keeps the name unique, so the lookup by name below finds only this
		// run's row.
		String name = "two lines " + System.nanoTime();
		HttpResponse<String> saved = post("/SaveAdvanceSearchForm.do", Map.of("searchViewName", name, "searchViewDescr",
				"saved form", "showSearchResultOnResult", "TRUE", "variable[0].name", "customer", "variable[0].active", "on",
				"variable[1].name", "amount", "variable[1].value", "1"));
		// The new id is read from the table by the unique name and must then match the id in the
		// redirect.
		String viewId = single("select id from pm_usersearchviews where viewname = ?", name);
		assertEquals("/UseUserSearchViewVariables.do?viewId=" + viewId, saved.headers().firstValue("Location").orElseThrow()
				.replaceAll("^.*(/Use)", "$1"));
		// string_agg ordered by name joins the stored rows as name=value. Amount was sent with 1
		// and customer with no value, which coalesce turns into an empty string, giving
		// "amount=1,customer=".
		assertEquals("amount=1,customer=", single("select string_agg(name || '=' || coalesce(value, ''), ',' order by name) "
				+ "from pm_advancesearchvariables where viewid = ?", viewId));
		HttpResponse<String> form = get("/UseUserSearchViewVariables.do?viewId=" + viewId);
		assertTrue(form.body().contains("viewName: " + name + "<"), form.body());
	}

	@Test
	void savedViewIsReplacedWithoutTheCriterionTakenOut() throws Exception {
		String processId = startedProcess();
		long viewId = saveView(processId, "replaced view", false);
		// The form model built from the process definition has its customer criterion swapped for
		// amount. Saving it must therefore drop customer from the view's stored variables.
		String model = SearchModels.model(SearchModels.definitionOf(processId), false)
				.replace("\"id\":\"customer\",\"name\":\"Customer\"", "\"id\":\"amount\",\"name\":\"Amount\"");
		HttpResponse<String> updated = postJson("/api/search/view/form/save/" + viewId, "{\"name\":\"replaced view\","
				+ "\"searchFormModel\":" + model + "}");
		assertEquals(200, updated.statusCode(), updated.body());
		assertEquals("amount", single("select string_agg(name, ',') from pm_advancesearchvariables where viewid = ?"
				+ " and name in ('customer', 'amount')", String.valueOf(viewId)));
	}

	@Test
	void savedViewRunsItsSearch() throws Exception {
		long viewId = saveView(startedProcess(), "run view", false);
		HttpResponse<String> results = get("/SearchViewFromUserView.do?viewId=" + viewId);
		assertEquals(200, results.statusCode(), results.body());
		assertTrue(results.body().contains("iMaxPageSize: 1<"), results.body());
	}

	@Test
	void viewVariablesAreListed() throws Exception {
		long viewId = saveView(startedProcess(), "variables view", false);
		HttpResponse<String> variables = get("/GetViewVariableList.do?viewId=" + viewId);
		assertEquals(200, variables.statusCode(), variables.body());
		assertTrue(variables.body().contains("data-id=\"customer\">Customer<"), variables.body());
	}

	@Test
	void savedViewIsTheStartView() throws Exception {
		long viewId = saveView(startedProcess(), "start view", false);
		// The default-view setting takes "myview_" followed by the view id.
		assertEquals(200, postJson("/api/user/settings/appearance", "{\"defaultView\":\"myview_" + viewId + "\"}")
				.statusCode());
		try {
			HttpResponse<String> start = get("/ShowUserDefaultView.do");
			assertEquals(200, start.statusCode(), start.body());
			assertTrue(start.body().contains("iMaxPageSize: 1<"), start.body());
		} finally {
			// Resetting the default view to "task" in finally keeps later tests from starting on
			// this view, even when an assertion fails.
			postJson("/api/user/settings/appearance", "{\"defaultView\":\"task\"}");
		}
	}

	@Test
	void myViewsListLinksEachView() throws Exception {
		long viewId = saveView(startedProcess(), "listed view", false);
		HttpResponse<String> views = get("/ShowUserViews.do?type=private");
		assertEquals(200, views.statusCode(), views.body());
		// The closing quote after the id keeps a longer id that merely starts with this one from
		// matching.
		assertTrue(views.body().contains("SearchViewFromUserView.do?viewId=" + viewId + "\""), views.body());
	}

	@Test
	void savedViewIsRenamed() throws Exception {
		long viewId = saveView(startedProcess(), "old name", false);
		HttpResponse<String> changed = post("/ChangeUserView.do", Map.of("userViewId", String.valueOf(viewId),
				"userViewName", "new name", "userViewDescr", "renamed"));
		assertEquals(200, changed.statusCode(), changed.body());
		assertEquals("new name", single("select viewname from pm_usersearchviews where id = ?", viewId));
	}

	@Test
	void anotherUsersViewIsNeitherSharedNorSwitchedNorRenamedNorShown() throws Exception {
		long viewId = saveView(startedProcess(), "their view", false);
		String shareId;
		// Ownership is moved to another user and a share row for a third user is inserted
		// directly. This gives a known starting state for a view the admin does not own. The
		// "returning id" clause yields the share id that the unshare request needs.
		try (Connection db = db(); PreparedStatement owner = db.prepareStatement("update pm_usersearchviews set username = ? where id = ?");
				PreparedStatement share = db.prepareStatement("insert into pm_usersearchviewprotection(isgroup, shareuserid, viewid)"
						+ " values (?, ?, ?) returning id")) {
			owner.setString(1, "jan");
			owner.setLong(2, viewId);
			owner.executeUpdate();
			share.setString(1, "false");
			share.setString(2, "ola");
			share.setLong(3, viewId);
			try (ResultSet rows = share.executeQuery()) {
				rows.next();
				shareId = rows.getString(1);
			}
		}

		// Each of these admin requests targets the foreign view. Their responses are ignored, and
		// the effect is judged from the database afterwards.
		post("/AddUserViewsShare.do?viewId=" + viewId, Map.of("userName", "everyone", "isGroup", "true"));
		get("/PublicUserViews.do?viewId=" + viewId);
		get("/DeleteUserViewsShare.do?viewId=" + viewId + "&userViewsShareId=" + shareId);
		post("/ChangeUserView.do", Map.of("userViewId", String.valueOf(viewId), "userViewName", "renamed", "userViewDescr", "-"));
		// The rename through the REST API is sent as a PATCH with a JSON body and must be answered
		// with 401.
		HttpResponse<String> patched = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/view/myViews/" + viewId))
				.header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString("{\"name\":\"renamed\"}"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(401, patched.statusCode());
		// Unchanged means the view keeps its old name, stays private and is still shared with the
		// one user inserted above only.
		assertEquals("their view", single("select viewname from pm_usersearchviews where id = ?", viewId));
		assertEquals("private", single("select accesslevel from pm_usersearchviews where id = ?", viewId));
		assertEquals("ola", single("select string_agg(shareuserid, ',') from pm_usersearchviewprotection where viewid = ?", viewId));
		// Opening the foreign view's variables redirects instead of showing them. The list of all
		// views must not hold its id followed by a comma.
		assertEquals(302, get("/ShowViewVariables.do?viewId=" + viewId).statusCode());
		assertFalse(get("/api/view/all").body().contains("\"id\":" + viewId + ","));
	}

	@Test
	void operationPanelListsTheViews() throws Exception {
		long viewId = saveView(startedProcess(), "panel view", false);
		HttpResponse<String> elements = get("/GetOperationPanelElements.do");
		assertEquals(200, elements.statusCode(), elements.body());
		// Each of the user's views appears as an element whose data-id is "myview|" plus the view
		// id, under the "myviews" parent.
		assertTrue(elements.body().contains("data-id=\"myview|" + viewId + "\" data-parent=\"myviews\">panel view<"),
				elements.body());
		assertEquals(200, get("/ShowOperationPanelElementsView.do").statusCode());
	}
}
