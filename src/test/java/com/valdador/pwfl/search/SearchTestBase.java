package com.valdador.pwfl.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * The steps the search tests share: a running order process, an advanced search over its definition (as the
 * search form posts it) and a saved view of it.
 */
public abstract class SearchTestBase extends WebAppTestBase {

	protected final ObjectMapper json = new ObjectMapper();

	/** Starts an order process as admin and logs admin in; returns the process id. */
	protected String startedProcess() throws Exception {
		String processId = OpenTasks.startOrder(home, "admin");
		login("admin", "enhydra");
		return processId;
	}

	/** Posts the search form model to AdvanceProcessSearch.do; returns the searchId it is cached under. */
	protected String search(String processId, boolean tasks) throws Exception {
		return search(SearchModels.model(SearchModels.definitionOf(processId), tasks));
	}

	/** Posts the given search form model to AdvanceProcessSearch.do; returns the searchId it is cached under. */
	protected String search(String model) throws Exception {
		HttpResponse<String> posted = post("/AdvanceProcessSearch.do", Map.of("searchFormModel", SearchModels.encoded(model)));
		assertEquals(302, posted.statusCode(), posted.body());
		String location = posted.headers().firstValue("Location").orElseThrow();
		return location.substring(location.indexOf("searchId=") + "searchId=".length()).replaceAll("&.*", "");
	}

	/** Saves the search over the process's definition as a private view through the search API; returns its id. */
	protected long saveView(String processId, String name, boolean tasks) throws Exception {
		HttpResponse<String> saved = postJson("/api/search/view/form/save", "{\"name\":\"" + name
				+ "\",\"description\":\"test view\",\"showSearchResultOnResult\":true,\"searchFormModel\":"
				+ SearchModels.model(SearchModels.definitionOf(processId), tasks) + "}");
		assertEquals(200, saved.statusCode(), saved.body());
		return json.readTree(saved.body()).get("viewId").asLong();
	}

	protected HttpResponse<String> send(String method, String path, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	protected JsonNode getJson(String path) throws Exception {
		HttpResponse<String> response = get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return json.readTree(response.body());
	}

	protected static String processState(String processId) throws Exception {
		return single("select s.keyvalue from processes p join processstates s on s.objectid = p.state where p.id = ?",
				processId);
	}

	protected static void setParameter(String key, String value) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(
				"update pm_systemparameters set parametervalue = ? where parameterkey = ?")) {
			ps.setString(1, value);
			ps.setString(2, key);
			ps.executeUpdate();
		}
	}

	protected static String single(String sql, Object parameter) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setObject(1, parameter);
			try (ResultSet rows = ps.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
