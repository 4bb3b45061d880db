package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * P2-35: starting a process (CreateProcess.do): an unknown definition and a visitor without a session are refused.
 * (The start of a loaded package's process waits for the fixes named in the test report of issue 3.)
 */
class CreateProcessTest extends WebAppTestBase {

	@Test
	void unknownDefinitionAndAnonymousStartAreRefused() throws Exception {
		login("admin", "enhydra");
		HttpResponse<String> unknown = post("/CreateProcess.do", Map.of("processId", "th_no_such_process"));
		assertEquals(200, unknown.statusCode());
		assertTrue(unknown.body().contains("<h1>CreateProcess</h1>"), unknown.body());

		HttpResponse<String> anonymous = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
				java.net.URI.create(baseUrl + "/CreateProcess.do?processId=x")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, anonymous.statusCode());
	}
}
