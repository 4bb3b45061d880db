/*
 * Drives the advanced-search REST endpoints over HTTP against the running web app. Each test
 * starts a process and saves a view or runs a search for it through SearchTestBase helpers, then
 * passes the returned search or view id in the paths of later calls. The search id is the state
 * the calls share: context, result pages, CSV export, a view's Excel export and the bulk actions
 * all address it. Bulk abort, suspend and resume come after a POST to the cache endpoint, and the
 * suspend and resume test caches again between its two actions.
 */
package com.valdador.pwfl.web.controller.api.workflow.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.search.SearchModels;
import com.valdador.pwfl.search.SearchTestBase;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

/**
 * Advanced search API (context and result page of a cached search), bulk abort, suspend and resume of
 * the cached hits,
 * saving a search view and loading its form (through the positional form it is stored as), the
 * search form cached per session, result columns and the export of a whole search, a view's Excel export.
 */
class AdvanceProcessSearchControllerTest extends SearchTestBase {

	@Test
	void cachedSearchGivesContextAndPage() throws Exception {
		String processId = startedProcess();
		// The search helper gets false in every test that calls process or export endpoints; only
		// cachedTaskHitsAreSuspendedAndResumed passes true, before the activity endpoints.
		String searchId = search(processId, false);

		JsonNode context = getJson("/api/search/advance/" + searchId + "/context");
		// Column 0 has id processName and column 1 has the header Customer. Passing
		// context.toString() as the message prints the whole context when the check fails.
		assertEquals("processName", context.get("advanceSearchResultColumns").get(0).get("id").asText(), context.toString());
		assertEquals("Customer", context.get("advanceSearchResultColumns").get(1).get("columnHeader").asText());
		// With one matching process, total is 1 and the first data row is that process.
		JsonNode page = getJson("/api/search/advance/" + searchId + "?start=0&limit=10");
		assertEquals(1, page.get("total").asInt(), page.toString());
		assertEquals(processId, page.get("data").get(0).get("processId").asText());
		// a page past the last hit is empty, with the whole count
		JsonNode pastTheEnd = getJson("/api/search/advance/" + searchId + "?start=10&limit=10");
		assertEquals(1, pastTheEnd.get("total").asInt(), pastTheEnd.toString());
		assertEquals(0, pastTheEnd.get("data").size());
	}

	@Test
	void searchIsKeptForItsSessionOnly() throws Exception {
		String searchId = search(startedProcess(), false);
		assertEquals(200, get("/api/search/advance/" + searchId + "?start=0&limit=10").statusCode());
		// Clearing the cookie store drops the session cookie, so the next login opens a new
		// session. The same search id then gets 400 because the search was kept only in the old
		// session.
		client.cookieHandler().ifPresent(cookies -> ((java.net.CookieManager) cookies).getCookieStore().removeAll());
		login("admin", "enhydra");
		assertEquals(400, get("/api/search/advance/" + searchId + "?start=0&limit=10").statusCode());
	}

	@Test
	void wholeSearchIsExported() throws Exception {
		String searchId = search(startedProcess(), false);
		// The CSV export covers the whole search, so it holds the Customer header and the text
		// Order process of the single hit.
		HttpResponse<String> csv = get("/api/search/advance/" + searchId + "/export/csv");
		assertEquals(200, csv.statusCode(), csv.body());
		assertTrue(csv.body().contains("Customer"), csv.body());
		assertTrue(csv.body().contains("Order process"), csv.body());
	}

	@Test
	void savedViewIsExportedToExcel() throws Exception {
		String processId = startedProcess();
		long viewId = saveView(processId, "excel view", false);
		String searchId = search(processId, false);
		// The request is sent with a byte-array body handler rather than the string helpers
		// because the Excel file is binary.
		HttpResponse<byte[]> xlsx = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/search/advance/" + searchId
				+ "/view/" + viewId + "/export/excel")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, xlsx.statusCode());
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
			Sheet sheet = workbook.getSheetAt(0);
			// The sheet name is "View name", two spaces, then the saved view's name.
			assertEquals("View name  excel view", sheet.getSheetName());
			// Row 1, cell 1 of the first sheet holds Order process for the single hit.
			assertEquals("Order process", sheet.getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	void cachedHitsAreAborted() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, false);

		// Caching answers with the number of cached hits as text, here "1". The abort in the next
		// step works on these cached hits.
		HttpResponse<String> cached = send("POST", "/api/search/advance/cache/" + searchId, null);
		assertEquals("1", cached.body());
		HttpResponse<String> aborted = send("PATCH", "/api/search/advance/processes/abort/" + searchId, null);
		assertEquals(200, aborted.statusCode(), aborted.body());
		// The one cached process ends up in state closed.aborted.
		assertEquals("closed.aborted", processState(processId));
	}

	@Test
	void cachedTaskHitsAreSuspendedAndResumed() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, true);

		// The hits are cached before the suspend, as in the abort test.
		send("POST", "/api/search/advance/cache/" + searchId, null);
		HttpResponse<String> suspended = send("PATCH", "/api/search/advance/activities/suspend/" + searchId, null);
		assertEquals(200, suspended.statusCode(), suspended.body());
		// OpenTasks.activities gives a string per activity of the process, and the first one ends
		// with its state.
		assertTrue(OpenTasks.activities(processId).get(0).endsWith("open.not_running.suspended"));
		// The search is cached again before resuming, so the resume works on a fresh cache of the
		// same search.
		send("POST", "/api/search/advance/cache/" + searchId, null);
		HttpResponse<String> resumed = send("PATCH", "/api/search/advance/activities/resume/" + searchId, null);
		assertEquals(200, resumed.statusCode(), resumed.body());
		// After the resume the activity is back in open.not_running.not_started.
		assertTrue(OpenTasks.activities(processId).get(0).endsWith("open.not_running.not_started"));
	}

	@Test
	void savedViewFormIsLoaded() throws Exception {
		String processId = startedProcess();
		// The definition id is read first so it can be compared with the one stored in the saved
		// form.
		String definition = SearchModels.definitionOf(processId);
		long viewId = saveView(processId, "api view", false);
		JsonNode view = getJson("/api/search/view/form/" + viewId);
		assertTrue(view.get("showSearchResultOnResult").asBoolean(), view.toString());
		JsonNode model = view.get("searchFormModelDto");
		// The loaded form holds the process definition, customer as its first variable, and the
		// showColumn flag of the name field.
		assertEquals(definition, model.get("processVariablesSearchModel").get("processDefinitionId").asText());
		assertEquals("customer", model.get("processVariablesSearchModel").get("variables").get(0).get("id").asText());
		assertTrue(model.get("processDetailsSearchModel").get("name").get("extraValueSearchModel").get("showColumn")
				.asBoolean());
	}
}
