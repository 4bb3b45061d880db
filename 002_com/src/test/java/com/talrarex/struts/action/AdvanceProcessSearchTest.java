package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * P2-41 advanced process search (posted form model, redirect, result page, XLSX export of its hits), P2-40
 * aborting all hits of a search, P3-18 suspending and resuming all hits of a task search.
 */
class AdvanceProcessSearchTest extends SearchTestBase {

	@Test
	void postedSearchRedirectsToItsResults() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, false);

		HttpResponse<String> results = get("/AdvanceProcessSearch.do?searchId=" + searchId);
		assertEquals(200, results.statusCode(), results.body());
		assertTrue(results.body().contains("iMaxPageSize: 1<"), results.body());
	}

	@Test
	void hitsAreExportedToXlsx() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, false);

		HttpResponse<byte[]> xlsx = client.send(HttpRequest.newBuilder(URI.create(baseUrl
				+ "/AdvanceProcessSearch.do?searchId=" + searchId + "&d-49655-e=2")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, xlsx.statusCode());
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("Lp.", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals(1, sheet.getLastRowNum());
			assertEquals(1.0, sheet.getRow(1).getCell(0).getNumericCellValue());
		}
	}

	@Test
	void unknownSearchIsRefused() throws Exception {
		login("admin", "enhydra");
		HttpResponse<String> results = get("/AdvanceProcessSearch.do?searchId=no-such-search");
		assertEquals(200, results.statusCode());
		assertTrue(results.body().contains("iMaxPageSize: <"), results.body());
		assertTrue(!results.body().contains("message: <"), results.body());
	}

	@Test
	void allHitsAreAborted() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, false);

		assertEquals(200, get("/AbortAdvanceSearchedProcesses.do?amount=1&searchId=" + searchId).statusCode());
		assertEquals("closed.aborted", processState(processId));
	}

	@Test
	void allHitsAreSuspendedAndResumed() throws Exception {
		String processId = startedProcess();
		String searchId = search(processId, true);

		assertEquals(200, get("/SuspendAdvanceSearchedProcesses.do?amount=1&searchId=" + searchId).statusCode());
		assertTrue(OpenTasks.activities(processId).get(0).endsWith("open.not_running.suspended"),
				OpenTasks.activities(processId).toString());
		assertEquals(200, get("/ResumeAdvanceSearchedProcesses.do?amount=1&searchId=" + searchId).statusCode());
		assertTrue(!OpenTasks.activities(processId).get(0).endsWith("suspended"), OpenTasks.activities(processId).toString());
	}
}
