/*
 * Covers two routes that share the pm_document_views table: views that an administrator defines on
 * a process definition, and a user's own views. Before each test, a new copy of the order package
 * is opened directly through Shark's package administration, and a name unique to the run is
 * chosen. Each test adds a view over HTTP and finds its id by querying the table. It then lists
 * views, checking the process, task and document-class names the server fills in, and deletes the
 * view, checking that the row is gone.
 */
package com.valdador.pwfl.web.controller.api.administration.processes.documentViews;

import static com.valdador.pwfl.archive.DocumentSetRows.count;
import static com.valdador.pwfl.archive.DocumentSetRows.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Document views of a process definition (/api/processes/definition/{id}/document/views), the user's own
 * document views (/api/user/settings/document/views) and their mapping to rows with translated names.
 */
class DocumentViewsApiTest extends WebAppTestBase {

	/**
	 * The process this test's views belong to, set in setUp from the unique package id.
	 */
	private String procDefId;
	/**
	 * A view name made unique with System.nanoTime, so a lookup by name finds only this run's row.
	 */
	private String name;

	@BeforeEach
	void setUp() throws Exception {
		login("admin", "enhydra");
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		Shark.getInstance().getAdminInterface().getPackageAdministration()
				.openPkg(home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
		procDefId = packageId + "_process";
		name = "view" + System.nanoTime();
	}

	@Test
	void adminAddsListsWithTranslatedNamesAndDeletesAViewOfAProcess() throws Exception {
		String path = "/api/processes/definition/" + procDefId + "/document/views";
		// An empty userId with a task id makes this a view of the process definition; creation
		// answers 201.
		HttpResponse<String> added = postJson(path, body(name, "register", ""));
		assertEquals(201, added.statusCode(), added.body());
		// The answer body is not used for the id; the row is looked up by its name and process
		// instead.
		Long viewId = id("select id from pm_document_views where document_view_name = ? and proc_def_id = ?", name, procDefId);
		assertNotNull(viewId);

		String list = get(path).body();
		// The listing carries display names rather than ids: the process name, the task name and
		// "Any" as the document class.
		assertTrue(list.contains("\"documentViewName\":\"" + name + "\"") && list.contains("\"procName\":\"Order process\"")
				&& list.contains("\"taskName\":\"Register order\"") && list.contains("\"docClassName\":\"Any\""), list);
		assertTrue(get(path + "/tasks").body().contains("register"));

		// Process views are deleted with the id as a query parameter, whereas user views take it
		// as a path segment.
		HttpResponse<String> deleted = send("DELETE", path + "?id=" + viewId, null);
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertEquals(0, count("select count(*) from pm_document_views where id = ?", viewId));
	}

	@Test
	void userAddsChangesListsAndDeletesOwnView() throws Exception {
		String path = "/api/user/settings/document/views";
		// A user's own view is posted with empty userId and taskDefId; the owner is set from the
		// logged-in user.
		HttpResponse<String> added = postJson(path, body(name, "", ""));
		assertEquals(201, added.statusCode(), added.body());
		// The row must be owned by the logged-in administrator, which shows the owner is not taken
		// from the empty userId in the body.
		Long viewId = id("select id from pm_document_views where document_view_name = ? and user_id = 'admin'", name);
		assertNotNull(viewId);

		// The edit form sends the whole view back, its owner included.
		HttpResponse<String> changed = send("PATCH", path + "/" + viewId, body(name + "b", "", "admin"));
		assertEquals(200, changed.statusCode(), changed.body());
		// The large limit keeps the changed view on the single page returned, even if the user
		// already owns many views.
		String list = get(path + "?limit=1000").body();
		assertTrue(list.contains("\"documentViewName\":\"" + name + "b\"") && list.contains("\"procName\":\"Order process\""),
				list);

		HttpResponse<String> deleted = send("DELETE", path + "/" + viewId, null);
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertEquals(0, count("select count(*) from pm_document_views where id = ?", viewId));
	}

	/**
	 * Builds the JSON for a view by plain concatenation with no escaping, so names and ids passed
	 * in must not contain quotes or backslashes. Sort, amount, pattern and display fields are
	 * fixed.
	 */
	private String body(String viewName, String taskDefId, String userId) {
		return "{\"userId\":\"" + userId + "\",\"documentViewName\":\"" + viewName + "\",\"documentViewDesc\":\"d\",\"procDefId\":\"" + procDefId
				+ "\",\"taskDefId\":\"" + taskDefId + "\",\"descending\":true,\"amount\":3,\"regex\":\"\","
				+ "\"showOn\":\"FORM\",\"displayByOffice365\":false}";
	}

	/**
	 * Sends any method with a JSON content type; a null body becomes an empty body for the DELETE
	 * calls.
	 */
	private HttpResponse<String> send(String method, String path, String json) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.build(), HttpResponse.BodyHandlers.ofString());
	}
}
