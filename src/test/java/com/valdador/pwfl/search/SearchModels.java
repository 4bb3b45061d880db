package com.valdador.pwfl.search;

import com.valdador.pwfl.test.WebAppTestBase;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

/**
 * Search form models (the JSON the advanced-search form sends) for the search tests.
 */
public final class SearchModels {

	private SearchModels() {
	}

	/**
	 * Processes of one definition, with the process name and the variable "customer" as shown columns; a task search
	 * also shows the task name.
	 */
	public static String model(String processDefinitionId, boolean tasks) {
		String hidden = "{\"extraValueSearchModel\":{\"showColumn\":false}}";
		String shown = "{\"extraValueSearchModel\":{\"showColumn\":true,\"position\":1}}";
		return "{\"processDetailsSearchModel\":{"
				+ "\"processDefinitionId\":{\"value\":\"" + processDefinitionId + "\",\"extraValueSearchModel\":{\"showColumn\":false}},"
				+ "\"name\":" + shown + ",\"description\":" + hidden + ",\"initiator\":" + hidden + ",\"state\":" + hidden
				+ ",\"createdDate\":" + hidden + ",\"finishedDate\":" + hidden + ",\"deadlineTimeDays\":" + hidden + "},"
				+ "\"activityDetailsSearchModel\":{\"name\":" + (tasks ? shown : hidden) + ",\"performer\":" + hidden
				+ ",\"state\":" + hidden + ",\"createdDate\":" + hidden + ",\"finishedDate\":" + hidden
				+ ",\"deadlineTimeDays\":" + hidden + ",\"deadlineName\":" + hidden
				+ ",\"onlyActivitiesToOpen\":false,\"onlyMyActivities\":false},"
				+ "\"processVariablesSearchModel\":{\"processDefinitionId\":\"" + processDefinitionId + "\","
				+ "\"showResultsInOneRow\":false,\"variables\":[{\"id\":\"customer\",\"name\":\"Customer\",\"value\":"
				+ "{\"type\":\"STRING\",\"extraValueSearchModel\":{\"showColumn\":true,\"position\":2}}}]},"
				+ "\"extrasSearchModel\":{}}";
	}

	public static String encoded(String model) {
		return Base64.getEncoder().encodeToString(model.getBytes(StandardCharsets.UTF_8));
	}

	/** The definition id of a running process, as the search filters it. */
	public static String definitionOf(String processId) throws Exception {
		try (Connection db = DriverManager.getConnection(WebAppTestBase.DB_URL, WebAppTestBase.DB_USER,
				WebAppTestBase.DB_PASSWORD); PreparedStatement ps = db.prepareStatement("select pd.processdefinitionid "
						+ "from processes p join processdefinitions pd on pd.objectid = p.processdefinition where p.id = ?")) {
			ps.setString(1, processId);
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				return rows.getString(1);
			}
		}
	}
}
