package com.valdador.pwfl.web.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Merged JS fragments: the scripts of a fragments folder (test resources fragments/admtest) served as one
 * group, each in its own try/catch, minified unless the request asks for debug.
 */
class WebScriptsTest extends WebAppTestBase {

	@Test
	void fragmentsAreMergedAndMinified() throws Exception {
		login("admin", "enhydra");
		HttpResponse<String> merged = get("/resources/fragments/admtest.js");
		assertEquals(200, merged.statusCode(), merged.body());
		String script = merged.body();
		assertTrue(script.indexOf("admFirst=1") >= 0 && script.indexOf("admFirst=1") < script.indexOf("admSecond=admFirst+1"), script);
		assertFalse(script.contains("first fragment"), script);
		assertTrue(script.split("catch").length == 3, script);

		String debug = get("/resources/fragments/admtest.js?debug=true").body();
		assertTrue(debug.contains("// first fragment"), debug);
	}
}
