/*
 * Drives the system-parameters REST API over HTTP as an administrator and checks each effect
 * directly in the pm_systemparameters table. Every test starts and ends with both test keys
 * deleted, so a create never meets a leftover row. The helpers turn the create endpoint into a
 * success flag, send deletes, build a multipart import upload by hand and read the stored column
 * by JDBC. Reading the column directly lets the tests see the raw encrypted form of a PASSWORD
 * parameter rather than what the API returns.
 */
package com.valdador.pwfl.web.controller.api.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * System parameters list, export and import (with the create, change and delete through the same API; a
 * PASSWORD kept and exported encrypted) and the combo-box parameter edit page.
 */
class SystemParameterExportTest extends WebAppTestBase {

	/**
	 * Common prefix of the endpoints; callers append the action, such as "create", "export",
	 * "import" or "delete/" followed by a key.
	 */
	private static final String PARAMS = "/api/system/parameters/";
	/**
	 * Keys of the two parameters the tests create, removed before and after each test.
	 */
	private static final String KEY = "ADM_TEST_COMBO";
	private static final String SECRET = "ADM_TEST_SECRET";
	private final ObjectMapper json = new ObjectMapper();

	/**
	 * Deleting before the test as well as after covers a row left by an earlier run that stopped
	 * before its cleanup; the delete response is never checked, so an absent key does no harm.
	 */
	@BeforeEach
	void admin() throws Exception {
		login("admin", "enhydra");
		delete(KEY);
		delete(SECRET);
	}

	@AfterEach
	void removeTestParameter() throws Exception {
		delete(KEY);
		delete(SECRET);
	}

	@Test
	void parameterIsListedExportedAndImportedBack() throws Exception {
		assertTrue(created("{\"categoryKey\":\"adm-test\",\"parameterKey\":\"" + KEY + "\",\"parameterType\":\"COMBOBOX\","
				+ "\"value\":\"b\",\"comboValues\":[{\"value\":\"a\"},{\"value\":\"b\"}]}"));
		// The listing reads element 0, so it relies on the test key being the only parameter in
		// category adm-test.
		JsonNode listed = json.readTree(get(PARAMS + "category?category=adm-test").body());
		assertEquals("b", listed.get(0).get("value").asText(), listed.toString());
		assertEquals(2, listed.get(0).get("comboValues").size(), listed.toString());
		// The "all" listing is checked only by a substring of its raw body.
		assertTrue(get(PARAMS + "all").body().contains("\"parameterKey\":\"" + KEY + "\""));
		// changed with a new option list: a value that is no longer an option becomes the first one
		assertTrue(json.readTree(postJson(PARAMS + "update/multiple", "[{\"parameterKey\":\"" + KEY + "\",\"parameterType\":"
				+ "\"COMBOBOX\",\"value\":\"b\",\"comboValues\":[{\"value\":\"c\"},{\"value\":\"a\"}]}]").body())
				.get("success").asBoolean());
		// Worked case: the value b and the new options [c, a]; b is not among them, so the stored
		// value becomes c, the first option, checked in the table rather than in the response.
		assertEquals("c", storedValue(KEY));

		// exported, then imported back with another value: the stored parameter is overwritten
		HttpResponse<String> exported = get(PARAMS + "export");
		assertEquals("attachment; filename=parameters.json", exported.headers().firstValue("Content-Disposition").orElse(""));
		JsonNode categories = json.readTree(exported.body());
		JsonNode category = null;
		// The export is an array of categories, each with a key and its parameters; the loop keeps
		// the last category whose key is adm-test.
		for (JsonNode each : categories) {
			if (each.get("key").asText().equals("adm-test")) {
				category = each;
			}
		}
		assertEquals(KEY, category.get("parameters").get(0).get("key").asText(), category.toString());
		((ObjectNode) category.get("parameters").get(0)).put("value", "a");
		// The category is wrapped back in an array, the shape the export produced; the keys that
		// were replaced come back under data.overwritten.
		JsonNode result = json.readTree(importFile("[" + category + "]").body());
		assertTrue(result.get("success").asBoolean(), result.toString());
		assertEquals(KEY, result.get("data").get("overwritten").get(0).get("key").asText(), result.toString());
		assertEquals("a", storedValue(KEY));

		// A JSON object in place of an array of categories is answered with success false.
		JsonNode wrongFile = json.readTree(importFile("{\"not\":\"a list\"}").body());
		assertFalse(wrongFile.get("success").asBoolean(), wrongFile.toString());
	}

	@Test
	void aPasswordIsStoredEncryptedAndImportedBack() throws Exception {
		assertTrue(created("{\"categoryKey\":\"adm-secret\",\"parameterKey\":\"" + SECRET + "\",\"parameterType\":\"PASSWORD\","
				+ "\"value\":\"s3cret\"}"));
		// The column holds ciphertext, not the plaintext s3cret, and TextCipher.decrypt turns it
		// back.
		assertNotEquals("s3cret", storedValue(SECRET));
		assertEquals("s3cret", TextCipher.decrypt(storedValue(SECRET)));
		JsonNode category = null;
		for (JsonNode each : json.readTree(get(PARAMS + "export").body())) {
			if (each.get("key").asText().equals("adm-secret")) {
				category = each;
			}
		}
		// The export carries the stored ciphertext as it is, not the plaintext.
		assertEquals(storedValue(SECRET), category.get("parameters").get(0).get("value").asText(), category.toString());

		// changed, then the exported value is imported back over it
		postJson(PARAMS + "update/multiple", "[{\"parameterKey\":\"" + SECRET + "\",\"parameterType\":\"PASSWORD\",\"value\":\"other\"}]");
		assertEquals("other", TextCipher.decrypt(storedValue(SECRET)));
		JsonNode result = json.readTree(importFile("[" + category + "]").body());
		assertEquals(SECRET, result.get("data").get("overwritten").get(0).get("key").asText(), result.toString());
		// Importing the exported ciphertext brings back s3cret, so the import stores that value as
		// given instead of encrypting it a second time.
		assertEquals("s3cret", TextCipher.decrypt(storedValue(SECRET)));
	}

	@Test
	void comboBoxParameterIsShownForEditing() throws Exception {
		assertTrue(created("{\"categoryKey\":\"adm-test\",\"parameterKey\":\"" + KEY + "\",\"parameterType\":\"COMBOBOX\","
				+ "\"value\":\"x\",\"comboValues\":[{\"value\":\"x\"},{\"value\":\"y\"}]}"));
		// The option y must appear either HTML-escaped (&#034; is the numeric entity for a double
		// quote) or as raw JSON.
		String page = get("/EditComboBoxParameter.do?key=" + KEY).body();
		assertTrue(page.contains(KEY), page);
		assertTrue(page.contains("&#034;value&#034;:&#034;y&#034;") || page.contains("\"value\":\"y\""), page);
	}

	@Test
	void comboBoxWithoutValuesAndDuplicateKeyAreRefused() throws Exception {
		// A COMBOBOX with an empty option list is refused; a STRING with the same key is then
		// accepted once, and a second create with that key is refused as a duplicate.
		assertFalse(created("{\"categoryKey\":\"adm-test\",\"parameterKey\":\"" + KEY + "\",\"parameterType\":\"COMBOBOX\","
				+ "\"comboValues\":[]}"));
		assertTrue(created("{\"categoryKey\":\"adm-test\",\"parameterKey\":\"" + KEY + "\",\"parameterType\":\"STRING\"}"));
		assertFalse(created("{\"categoryKey\":\"adm-test\",\"parameterKey\":\"" + KEY + "\",\"parameterType\":\"STRING\"}"));
		// a change list holding a parameter that may not change is refused whole
		assertFalse(json.readTree(postJson(PARAMS + "update/multiple", "[{\"parameterKey\":\"" + KEY + "\",\"parameterType\":"
				+ "\"STRING\",\"value\":\"changed\"},{\"parameterKey\":\"ADMIN_PASSWORD\",\"parameterType\":\"PASSWORD\","
				+ "\"value\":\"x\"}]").body()).get("success").asBoolean());
		// The first entry is valid on its own, yet it is not stored, which shows the list is
		// applied as a whole or not at all.
		assertNotEquals("changed", storedValue(KEY));
	}

	/**
	 * Returns the success field of the create response; the HTTP status is not looked at.
	 */
	private boolean created(String parameter) throws Exception {
		return json.readTree(postJson(PARAMS + "create", parameter).body()).get("success").asBoolean();
	}

	/**
	 * Status and body are ignored, so removing a key that does not exist never fails the setup or
	 * the cleanup.
	 */
	private void delete(String key) throws Exception {
		client.send(HttpRequest.newBuilder(URI.create(baseUrl + PARAMS + "delete/" + key)).DELETE().build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Builds a multipart/form-data body with one part named file; the CRLF line ends and the
	 * closing boundary ending in "--" are required by the multipart format, and the content must
	 * not contain the boundary string.
	 */
	private HttpResponse<String> importFile(String content) throws Exception {
		String boundary = "admTestBoundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"parameters.json\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + PARAMS + "import"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Opens its own connection and returns the raw column, or null when no row has the key.
	 */
	private static String storedValue(String key) throws Exception {
		try (Connection db = db(); PreparedStatement select = db.prepareStatement(
				"select parametervalue from pm_systemparameters where parameterkey = ?")) {
			select.setString(1, key);
			try (ResultSet rows = select.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
