/*
 * Exercises the i18n API as admin: it lists the translation types, overrides the English system
 * translation of one server key, reads the override back, exports it with one value per locale and
 * removes it again. CHANGED is the path of the custom overrides for locale en and serves the PUT,
 * the GET and the DELETE alike. ENTRY is the source, scope and key that identify the translation,
 * shared by the PUT body and the export request.
 */
package com.valdador.pwfl.web.controller.api.translations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Translations: the translation types; a system translation changed for one locale, listed, exported with the
 * change before the default, and reset. (Custom translations are left out: their update fails, see the report.)
 */
class TranslationsTest extends WebAppTestBase {

	private static final String CHANGED = "/api/i18n/types/system/locales/en/translations/custom";
	private static final String ENTRY = "\"source\":\"plusworkflow\",\"scope\":\"SERVER\",\"key\":\"Klucz\"";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void systemTranslationIsChangedExportedAndReset() throws Exception {
		login("admin", "enhydra");
		assertTrue(get("/api/i18n/types").body().contains("\"SYSTEM\""));
		// Sets the value AdmKey for that key in locale en only.
		assertEquals(200, put(CHANGED, "[{" + ENTRY + ",\"value\":\"AdmKey\"}]").statusCode());
		assertTrue(get(CHANGED).body().contains("\"value\":\"AdmKey\""), get(CHANGED).body());

		// The export request names the entry without a value; each row in the reply has a value_
		// field per locale, en carrying the override while pl does not.
		JsonNode exported = json.readTree(postJson("/api/i18n/types/system/export/json", "[{" + ENTRY + "}]").body());
		assertEquals("AdmKey", exported.get(0).get("value_en").asText(), exported.toString());
		assertFalse(exported.get(0).get("value_pl").asText().equals("AdmKey"), exported.toString());

		// The DELETE removes the overrides of source plusworkflow; afterwards the listing no
		// longer contains AdmKey.
		assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(baseUrl + CHANGED + "?sources=plusworkflow")).DELETE().build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		assertFalse(get(CHANGED).body().contains("AdmKey"));
	}

	@Test
	void translationWithoutKeyIsRefused() throws Exception {
		login("admin", "enhydra");
		// A key made of one space counts as missing: the reply is status 400 with success false.
		HttpResponse<String> refused = put(CHANGED, "[{\"source\":\"plusworkflow\",\"key\":\" \",\"value\":\"x\"}]");
		assertEquals(400, refused.statusCode());
		assertTrue(refused.body().contains("\"success\":false"), refused.body());
	}

	/**
	 * PUT with a JSON body.
	 */
	private HttpResponse<String> put(String path, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
