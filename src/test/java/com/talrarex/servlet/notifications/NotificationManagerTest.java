/*
 * Talks to the notification servlet through its type parameter, using the values add, latest,
 * unconfirmed, list and confirm. The test first confirms whatever admin already has, so the counts
 * start at zero. It then adds one notification with a unique text and follows it through the
 * toast, the list and the confirmation. call posts a bare type and parses the JSON answer.
 */
package com.talrarex.servlet.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * In-app notifications: a notification sent to a user shows once as a toast, stays in the user's list and
 * counts as unconfirmed (with its failure mark) until the user confirms it; without a session nothing is answered.
 */
class NotificationManagerTest extends WebAppTestBase {

	private static final String NOTIFICATIONS = "/com.talrarex.servlet.notifications.NotificationManagerServlet.customServlet";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void notificationIsShownListedAndConfirmed() throws Exception {
		login("admin", "enhydra");
		confirmAll();
		String text = "aud-note-" + System.nanoTime();
		post(NOTIFICATIONS, Map.of("type", "add", "message",
				"{\"message\":\"" + text + "\",\"receiverType\":\"user\",\"receiverName\":\"admin\",\"failure\":true}"));

		JsonNode toasts = call("latest");
		assertEquals(1, toasts.size(), toasts.toString());
		assertEquals(text, toasts.get(0).get("message").asText());
		assertEquals("admin", toasts.get(0).get("sender").asText());
		// A second latest request in the same session returns nothing.
		assertEquals(0, call("latest").size());

		JsonNode unconfirmed = call("unconfirmed");
		assertEquals(1, unconfirmed.get("count").asInt(), unconfirmed.toString());
		assertTrue(unconfirmed.get("failure").asBoolean());
		// With start 0 and limit 1, the new notification is expected to be the only record
		// returned.
		JsonNode list = json.readTree(post(NOTIFICATIONS, Map.of("type", "list", "start", "0", "limit", "1")).body());
		assertEquals(text, list.get("records").get(0).get("message").asText(), list.toString());

		// Confirming by the listed id is what brings the unconfirmed count back to zero.
		post(NOTIFICATIONS, Map.of("type", "confirm", "id", list.get("records").get(0).get("id").asText()));
		assertEquals(0, call("unconfirmed").get("count").asInt());

		// A new HttpClient carries none of the shared client's cookies, so no session is sent with
		// this request.
		HttpResponse<String> stranger = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl
				+ NOTIFICATIONS + "?type=latest")).POST(HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals("", stranger.body());
	}

	private JsonNode call(String type) throws Exception {
		return json.readTree(post(NOTIFICATIONS, Map.of("type", type)).body());
	}

	private void confirmAll() throws Exception {
		// latest is called first so that toasts still pending are used up as well.
		call("latest");
		// Asks for the list with limit 0 and confirms every record that comes back.
		JsonNode list = json.readTree(post(NOTIFICATIONS, Map.of("type", "list", "start", "0", "limit", "0")).body());
		for (JsonNode each : list.get("records")) {
			post(NOTIFICATIONS, Map.of("type", "confirm", "id", each.get("id").asText()));
		}
	}
}
