/*
 * Runs the advanced process search end to end through the web app. Most tests first load a fresh
 * copy of the order package as admin, then start or create processes of it. They build a search
 * model with SearchModels and edit its JSON text by string replacement. They store the model
 * through search(...) to get a search id. Results are then read from the result page, its XLSX and
 * CSV exports, the search REST endpoint, or the per-definition index table
 * pm_idx_<package>_process. The package helpers must run before the process helpers, because
 * loading logs in and makes the definition that processes start from.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.search.SearchModels;
import com.valdador.pwfl.search.SearchTestBase;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Advanced process search (posted form model, redirect, result page, XLSX and CSV export of its hits),
 * aborting all hits of a search, suspending and resuming all hits of a task search; on the database (ELASTIC
 * off) processes started or saved in the program are found by their variables, and ranges compare numbers and dates
 * (a bound that reads as neither, as text); start dates are shown as dates; a form's decimal with a comma is saved
 * into a FLOAT variable; a definition with more variables than the configured form size holds is searched.
 */
class AdvanceProcessSearchTest extends SearchTestBase {

	@Test
	void postedSearchRedirectsToItsResults() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, false);

		HttpResponse<String> results = get("/AdvanceProcessSearch.do?searchId=" + searchId);
		assertEquals(200, results.statusCode(), results.body());
		// The result page prints the hit count after iMaxPageSize. The "<" right after the 1 keeps
		// a count such as 10 or 12 from passing.
		assertTrue(results.body().contains("iMaxPageSize: 1<"), results.body());
	}

	@Test
	void hitsAreExportedToXlsxWithTheirStartDates() throws Exception {
		String processId = startedProcess();
		// Turns the hidden createdDate column into a visible one at position 3. replaceFirst takes
		// a regex, so the braces are escaped in the pattern but not in the replacement.
		String searchId = search(SearchModels.model(SearchModels.definitionOf(processId), false).replaceFirst(
				"\"createdDate\":\\{\"extraValueSearchModel\":\\{\"showColumn\":false",
				"\"createdDate\":{\"extraValueSearchModel\":{\"showColumn\":true,\"position\":3"));
		// LocalDate.toString gives ISO yyyy-MM-dd, the date part of the start-date cell. (?s) lets
		// .* run across the line breaks in the HTML.
		String today = LocalDate.now().toString();
		HttpResponse<String> page = get("/AdvanceProcessSearch.do?searchId=" + searchId);
		assertTrue(page.body().matches("(?s).*<td>" + today + " \\d\\d:\\d\\d:\\d\\d</td>.*"), page.body());

		// The body is read as raw bytes because the workbook is binary. The export parameter with
		// value 2 here, and 1 in the CSV test, picks the format that each body is parsed as.
		HttpResponse<byte[]> xlsx = client.send(HttpRequest.newBuilder(URI.create(baseUrl
				+ "/AdvanceProcessSearch.do?searchId=" + searchId + "&d-49655-e=2")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, xlsx.statusCode());
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("Lp.", sheet.getRow(0).getCell(0).getStringCellValue());
			// getLastRowNum is zero-based, so 1 means the header plus exactly one hit row. The
			// running number in column 0 starts at 1.0 as a numeric cell.
			assertEquals(1, sheet.getLastRowNum());
			assertEquals(1.0, sheet.getRow(1).getCell(0).getNumericCellValue());
			assertEquals("Start date", sheet.getRow(0).getCell(2).getStringCellValue());
			// The start date comes back as a text cell, not a numeric date, so its string begins
			// with today's date and a space.
			assertTrue(sheet.getRow(1).getCell(2).getStringCellValue().startsWith(today + " "));
		}
	}

	@Test
	void csvExportKeepsAValueWithACommaInItsColumn() throws Exception {
		String packageId = loadedOrderPackage();
		createdThroughApi(packageId, "ACME, Inc.", 5);
		String searchId = search(SearchModels.model(packageId + "_process", false));

		HttpResponse<String> csv = get("/AdvanceProcessSearch.do?searchId=" + searchId + "&d-49655-e=1");
		assertEquals(200, csv.statusCode());
		// Any U+FEFF byte-order mark is removed first, so the first header reads "Lp.".
		// CSVFormat.DEFAULT honours quotes, so "ACME, Inc." comes back as one field in column 2
		// instead of being split at its comma.
		List<CSVRecord> rows = CSVFormat.DEFAULT.parse(new StringReader(csv.body().replace("\uFEFF", ""))).getRecords();
		assertEquals(List.of("Lp.", "Process name", "Customer"), rows.get(0).toList(), csv.body());
		assertEquals("ACME, Inc.", rows.get(1).get(2), csv.body());
	}

	@Test
	void unknownSearchIsRefused() throws Exception {
		login("admin", "enhydra");
		// An unknown id still renders the result page with status 200, but with an empty hit
		// count.
		HttpResponse<String> results = get("/AdvanceProcessSearch.do?searchId=no-such-search");
		assertEquals(200, results.statusCode());
		assertTrue(results.body().contains("iMaxPageSize: <"), results.body());
		// An empty message entry must not appear. The check passes whether message text is shown
		// or the entry is left out.
		assertTrue(!results.body().contains("message: <"), results.body());
	}

	@Test
	void allHitsAreAborted() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, false);

		assertEquals(200, get("/AbortAdvanceSearchedProcesses.do?amount=1&searchId=" + searchId).statusCode());
		// processState gives the state key, and closed.aborted shows that the abort reached the
		// hit.
		assertEquals("closed.aborted", processState(processId));
	}

	@Test
	void allHitsAreSuspendedAndResumed() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, true);

		assertEquals(200, get("/SuspendAdvanceSearchedProcesses.do?amount=1&searchId=" + searchId).statusCode());
		// Each entry from OpenTasks.activities ends with the activity's state, and its id is the
		// part before the first "|" (see the saves below). So the first task must end in the
		// suspended state.
		assertTrue(OpenTasks.activities(processId).get(0).endsWith("open.not_running.suspended"),
				OpenTasks.activities(processId).toString());
		assertEquals(200, get("/ResumeAdvanceSearchedProcesses.do?amount=1&searchId=" + searchId).statusCode());
		// After resuming, any state that does not end in "suspended" passes.
		assertTrue(!OpenTasks.activities(processId).get(0).endsWith("suspended"), OpenTasks.activities(processId).toString());
	}

	@Test
	void processStartedOnCreateProcessIsFoundByItsVariable() throws Exception {
		// capitals in the definition id: the variables' table name is folded to lower case
		String packageId = loadedOrderPackage(XpdlRepository.uniqueId("Th_Order"));
		String processId = startedOnCreateProcess(packageId);

		// The arguments are the customer, amount and start-date criteria. Empty strings leave a
		// criterion unset, so only an exact amount of 1 is asked for, and the started process
		// holds that value, as the index-table read below shows.
		JsonNode hits = hits(packageId, "", "\"value\":\"1\",", "");
		assertEquals(1, hits.get("total").asInt(), hits.toString());
		assertEquals(processId, hits.get("data").get(0).get("processId").asText());
		// The package id becomes part of the index table's name, and single returns the column as
		// text.
		assertEquals("1", single("select amount from pm_idx_" + packageId + "_process where processid = ?", processId));
	}

	@Test
	void processesCreatedThroughTheApiOrSavedOnTheirFormAreFoundByTheirValues() throws Exception {
		String packageId = loadedOrderPackage();
		String created = createdThroughApi(packageId, "ACME", 5);
		String saved = startedOnCreateProcess(packageId);
		// Each variable is posted as an indexed triple: lines[n].varName, varType and varValue.
		// The activity id is the part of the first open task before "|".
		assertEquals(200, post("/SaveActivityForm.do", Map.of("processId", saved, "activityId", OpenTasks.activities(saved)
				.get(0).split("\\|")[0], "lines[0].varName", "customer", "lines[0].varType", "VariableToProcess_UPDATE",
				"lines[0].varValue", "Globex", "lines[1].varName", "amount", "lines[1].varType", "VariableToProcess_UPDATE",
				"lines[1].varValue", "25")).statusCode());

		JsonNode acme = hits(packageId, "\"value\":\"ACME\",", "", "");
		assertEquals(1, acme.get("total").asInt(), acme.toString());
		assertEquals(created, acme.get("data").get(0).get("processId").asText());
		// The JSON of the hit carries amount as the string "5", even though it was created as the
		// JSON number 5.
		assertTrue(acme.toString().contains("\"amount\",\"value\":\"5\""), acme.toString());
		JsonNode globex = hits(packageId, "\"value\":\"Globex\",", "", "");
		assertEquals(1, globex.get("total").asInt(), globex.toString());
		assertEquals(saved, globex.get("data").get(0).get("processId").asText());
		assertTrue(globex.toString().contains("\"amount\",\"value\":\"25\""), globex.toString());
		// A customer that no process has gives zero hits, so the customer criterion filters rather
		// than matching everything.
		assertEquals(0, hits(packageId, "\"value\":\"Initech\",", "", "").get("total").asInt());
	}

	@Test
	void aDecimalWithACommaIsSavedIntoAFloatVariable() throws Exception {
		// The extra field "price" is added with type FLOAT, because loadedOrderPackage gives FLOAT
		// to that name only.
		String packageId = loadedOrderPackage(XpdlRepository.uniqueId("th_order"), "price");
		String processId = startedOnCreateProcess(packageId);
		post("/SaveActivityForm.do", Map.of("processId", processId, "activityId", OpenTasks.activities(processId).get(0)
				.split("\\|")[0], "lines[0].varName", "price", "lines[0].varType", "VariableToProcess_UPDATE", "lines[0].varValue", "12,5"));
		// The form sends 12,5 with a decimal comma, and the FLOAT column holds 12.5.
		assertEquals("12.5", single("select price from pm_idx_" + packageId + "_process where processid = ?", processId));
	}

	@Test
	void aDefinitionWithMoreVariablesThanTheFormSizeHoldsIsSearched() throws Exception {
		// Adds five STRING fields, v3 to v7, next to the definition's own fields.
		String packageId = loadedOrderPackage(XpdlRepository.uniqueId("th_order"), "v3", "v4", "v5", "v6", "v7");
		String processId = startedOnCreateProcess(packageId);
		String variables = "";
		// Builds a tail of six visible STRING variable entries: amount, then v3 to v7. Each entry
		// starts with a comma, so the tail can follow the model's last existing variable.
		for (String variable : List.of("amount", "v3", "v4", "v5", "v6", "v7")) {
			variables += ",{\"id\":\"" + variable + "\",\"name\":\"" + variable + "\",\"value\":{\"type\":\"STRING\","
					+ "\"extraValueSearchModel\":{\"showColumn\":true}}}";
		}
		// Lowers the configured form size to 10 for this test only. The finally block puts 40 back
		// even when an assertion fails, so later tests are not run with the smaller size.
		setParameter("STRUTS_FORM_SIZE", "10");
		try {
			// String.replace changes every "}}}]}", so the splice relies on that text appearing
			// only where the variables list closes.
			String model = SearchModels.model(packageId + "_process", true).replace("}}}]}", "}}}" + variables + "]}");
			JsonNode hits = getJson("/api/search/advance/" + search(model) + "?start=0&limit=10");
			assertEquals(processId, hits.get("data").get(0).get("processId").asText(), hits.toString());
			// Saves the same model as a view named "seven", then lists activities through that
			// view's id. The body must mention v7, the last of the added variables.
			HttpResponse<String> saved = postJson("/api/search/view/form/save", "{\"name\":\"seven\",\"searchFormModel\":" + model + "}");
			HttpResponse<String> found = postJson("/api/activities/find/byView/" + json.readTree(saved.body()).get("viewId")
					+ "?start=0&limit=10", "");
			assertTrue(found.body().contains("v7"), found.body());
		} finally {
			setParameter("STRUTS_FORM_SIZE", "40");
		}
	}

	@Test
	void rangesCompareNumbersAndDates() throws Exception {
		String packageId = loadedOrderPackage();
		String five = createdThroughApi(packageId, "five", 5);
		createdThroughApi(packageId, "twenty-five", 25);
		String today = LocalDate.now().toString();
		String lastYear = LocalDate.now().minusYears(1).toString();

		// Amounts 5 and 25 against the range 1..20: only 5 falls inside, so the one hit is the
		// "five" process.
		JsonNode numbers = hits(packageId, "", range("1", "20"), "");
		assertEquals(1, numbers.get("total").asInt(), numbers.toString());
		assertEquals(five, numbers.get("data").get(0).get("processId").asText());
		// Both processes started today, so the range today..today holds 2 hits, while a single day
		// a year back holds none.
		assertEquals(2, hits(packageId, "", "", range(today, today)).get("total").asInt());
		assertEquals(0, hits(packageId, "", "", range(lastYear, lastYear)).get("total").asInt());
		// "abc" reads as neither a number nor a date, so the bounds are compared as text and no
		// process is a hit.
		assertEquals(0, hits(packageId, "", range("abc", "20"), "").get("total").asInt());
	}

	/**
	 * Returns JSON properties ending in a comma. They are meant to be inserted right after a
	 * value's opening type property, so they sit in front of the properties that follow.
	 */
	private static String range(String from, String to) {
		return "\"isRangeActive\":true,\"from\":\"" + from + "\",\"to\":\"" + to + "\",";
	}

	/** Loads a fresh copy of the order package through the package servlet, as admin. */
	private String loadedOrderPackage() throws Exception {
		return loadedOrderPackage(XpdlRepository.uniqueId("th_order"));
	}

	/** The order package whose process has these data fields (id of each, type FLOAT for "price") besides its own. */
	private String loadedOrderPackage(String packageId, String... fields) throws Exception {
		login("admin", "enhydra");
		// Writes the package copy as <packageId>.xpdl under home/xpdl. That is the file the loop
		// below edits and the servlet then loads.
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		Path file = home.resolve("xpdl").resolve(packageId + ".xpdl");
		for (String field : fields) {
			// Re-reads the file on each pass and puts the field just before </DataFields>, so the
			// fields keep their given order. Only "price" gets FLOAT; every other field gets
			// STRING.
			Files.writeString(file, Files.readString(file).replace("</DataFields>", "<DataField Id=\"" + field + "\" IsArray=\"FALSE\">"
					+ "<DataType><BasicType Type=\"" + ("price".equals(field) ? "FLOAT" : "STRING") + "\"/></DataType></DataField></DataFields>"));
		}
		// Loading runs after the edits, so the server builds the definition with the extra fields.
		post(XpdlRepository.PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", packageId + ".xpdl"));
		return packageId;
	}

	private String startedOnCreateProcess(String packageId) throws Exception {
		// A 302 redirect shows the process started. Its id is then read from the database as the
		// package's process with the highest objectid, which is the one just made.
		assertEquals(302, post("/CreateProcess.do", Map.of("processId", packageId + "_process")).statusCode());
		return single("select p.id from processes p join processdefinitions d on d.objectid = p.processdefinition "
				+ "where d.packageid = ? order by p.objectid desc limit 1", packageId);
	}

	private String createdThroughApi(String packageId, String customer, int amount) throws Exception {
		// The JSON is built by concatenation: customer is put inside quotes as it stands, and
		// amount goes in as a JSON number.
		HttpResponse<String> created = postJson("/api/processes/create", "{\"packageId\":\"" + packageId + "\",\"processDefId\":\""
				+ packageId + "_process\",\"variables\":{\"customer\":\"" + customer + "\",\"amount\":" + amount + "}}");
		assertEquals(200, created.statusCode(), created.body());
		return json.readTree(created.body()).get("processId").asText();
	}

	/** Hits of the search over the package's processes with the given customer, amount and start-date criteria. */
	private JsonNode hits(String packageId, String customer, String amount, String started) throws Exception {
		// Makes four edits to the model text. The customer fragment goes after every STRING type
		// opener. An INTEGER amount variable is appended after the entry at position 2 and shown
		// at position 3, with the amount fragment inside it. The start-date fragment goes into the
		// first createdDate object only.
		String model = SearchModels.model(packageId + "_process", false)
				.replace("{\"type\":\"STRING\",", "{\"type\":\"STRING\"," + customer)
				.replace("\"position\":2}}}]", "\"position\":2}}},{\"id\":\"amount\",\"name\":\"Amount\",\"value\":"
						+ "{\"type\":\"INTEGER\"," + amount + "\"extraValueSearchModel\":{\"showColumn\":true,\"position\":3}}}]")
				.replaceFirst("\"createdDate\":\\{", "\"createdDate\":{" + started);
		return getJson("/api/search/advance/" + search(model) + "?start=0&limit=10");
	}
}
