/*
 * Exercises the data source API as the administrator on the ColoursDataSource type, sending each
 * declaration as JSON inside a form field named "form". The first test creates a declaration,
 * checks that a duplicate id and an unknown type are refused, lists and reads it, then deletes it.
 * The second runs an unsaved temporary declaration by its returned uuid, checks that nothing is
 * stored under the id, and checks that its data is gone after removal.
 */
package com.valdador.pwfl.web.controller.api.administration.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.datasource.ColoursDataSource;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The data sources API (/api/datasources) and data sources (declarations, their evaluation, temporary
 * runs), on the test data source type ColoursDataSource.
 */
class DataSourceControllerTest extends WebAppTestBase {

	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The id is unique to each test instance: nanoTime in base 36 after the prefix, so runs
	 * against the same database never meet a declaration left from an earlier run.
	 */
	private final String id = "th_ds_" + Long.toString(System.nanoTime(), 36);

	@BeforeEach
	void logIn() throws Exception {
		login("admin", "enhydra");
	}

	/**
	 * Builds a declaration with one string parameter, "prefix". The values are inserted without
	 * escaping, so they must not contain quotes or backslashes.
	 */
	private String declaration(String type, String prefix) {
		return "{\"id\":\"" + id + "\",\"name\":\"Greens\",\"type\":\"" + type
				+ "\",\"parameters\":{\"prefix\":{\"type\":\"string\",\"value\":\"" + prefix + "\"}}}";
	}

	@Test
	void aDeclarationOfARegisteredTypeIsCreatedListedReadAndDeleted() throws Exception {
		assertTrue(get("/api/datasources/definitions?query=colours").body().contains("\"" + ColoursDataSource.ID + "\""));

		HttpResponse<String> created = post("/api/datasources/declaration/create",
				Map.of("form", declaration(ColoursDataSource.ID, "G")));
		assertTrue(created.body().contains("\"success\":true"), created.body());
		// The same id a second time is refused, with success false.
		HttpResponse<String> again = post("/api/datasources/declaration/create",
				Map.of("form", declaration(ColoursDataSource.ID, "G")));
		assertTrue(again.body().contains("\"success\":false"), again.body());
		HttpResponse<String> unknownType = post("/api/datasources/declaration/create",
				Map.of("form", declaration("th-no-such-type", "G")));
		assertTrue(unknownType.body().contains("\"success\":false"), unknownType.body());

		JsonNode listed = JSON.readTree(get("/api/datasources?query=" + id).body());
		// Querying by the unique id must find exactly the one declaration just created.
		assertEquals(1, listed.get("total").asInt(), listed.toString());
		JsonNode read = JSON.readTree(get("/api/datasources/" + id).body());
		// The output parameter ids are compared in order, so the type has to declare code before
		// name.
		assertEquals("[\"code\",\"name\"]", ids(read.get("outputParameters")), read.toString());

		// The delete response is not checked; the empty list that follows shows the delete worked.
		client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/datasources/declaration/" + id)).DELETE().build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(0, JSON.readTree(get("/api/datasources?query=" + id).body()).get("total").asInt());
	}

	@Test
	void aTemporaryDataSourceRunsItsDeclarationWithoutStoringIt() throws Exception {
		JsonNode created = JSON.readTree(post("/api/datasources/temporary/create",
				Map.of("form", declaration(ColoursDataSource.ID, "B"))).body());
		assertTrue(created.get("success").asBoolean(), created.toString());
		String uuid = created.get("entity").get("uuid").asText();

		JsonNode data = JSON.readTree(get("/api/datasources/temporary/" + uuid + "/data?start=0&limit=10&property=code")
				.body());
		assertTrue(data.get("success").asBoolean(), data.toString());
		// With prefix "B" the type yields only the Blue row, and the data comes back as an array
		// of code/name objects.
		assertEquals("[{\"code\":\"B\",\"name\":\"Blue\"}]", data.get("data").toString());
		// Running a temporary declaration stores nothing under its id.
		assertEquals(0, JSON.readTree(get("/api/datasources?query=" + id).body()).get("total").asInt());

		client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/datasources/temporary/" + uuid + "/remove"))
				.DELETE().build(), HttpResponse.BodyHandlers.ofString());
		JsonNode expired = JSON.readTree(get("/api/datasources/temporary/" + uuid + "/data?start=0&limit=10&property=code")
				.body());
		// Once removed, the uuid is unknown and the data call answers success false.
		assertEquals(false, expired.get("success").asBoolean(), expired.toString());
	}

	/**
	 * Builds the ids as a JSON-style array to compare as text. Only the first append sees a length
	 * of 1, which is just "[", so no comma goes before the first id. For example, code and name
	 * give ["code","name"]. Ids are not escaped.
	 */
	private static String ids(JsonNode parameters) {
		StringBuilder ids = new StringBuilder("[");
		for (JsonNode parameter : parameters) {
			ids.append(ids.length() > 1 ? "," : "").append('"').append(parameter.get("id").asText()).append('"');
		}
		return ids.append(']').toString();
	}
}
