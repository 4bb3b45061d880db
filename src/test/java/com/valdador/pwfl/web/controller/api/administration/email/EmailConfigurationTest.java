/*
 * Sends test messages through the e-mail configuration API to a GreenMail SMTP server on a free
 * local port, and then stores, lists, reads and deletes a configuration built from the same JSON.
 * The test endpoint reports success as a null "message" and failure as a text. The unreachable
 * case uses a free port with nothing listening on it.
 */
package com.valdador.pwfl.web.controller.api.administration.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * E-mail configurations: stored, read and deleted; a test message goes out over SMTP (GreenMail on this
 * machine), and a server that cannot be reached gives an error text instead of an exception.
 */
class EmailConfigurationTest extends WebAppTestBase {

	/**
	 * The recipient, subject and content go in the query string; the configuration is the JSON
	 * body.
	 */
	private static final String TEST = "/api/email/config/test?sendTo=someone@localhost&subject=adm-test&content=hello";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void configurationIsStoredAndSendsATestMessage() throws Exception {
		login("admin", "enhydra");
		// The port is learned before GreenMail binds it, so another process could take it in
		// between.
		int port = freePort();
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			JsonNode sent = json.readTree(postJson(TEST, config("adm-test-smtp", port)).body());
			// A null message means the send went through.
			assertTrue(sent.get("message").isNull(), sent.toString());
			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("adm-test", received[0].getSubject());
			// The sender comes from the configuration's address fields, both of which are
			// pwfl@localhost.
			assertEquals("pwfl@localhost", received[0].getFrom()[0].toString());
		} finally {
			mail.stop();
		}

		assertEquals(200, postJson("/api/email/config", config("adm-test-smtp", port)).statusCode());
		JsonNode stored = null;
		// Names can repeat across runs, because the database is kept between runs; the loop keeps
		// the last listed match.
		for (JsonNode each : json.readTree(get("/api/email/config").body())) {
			if ("adm-test-smtp".equals(each.get("name").asText())) {
				stored = each;
			}
		}
		assertTrue(stored != null, "the configuration is not listed");
		long id = stored.get("id").asLong();
		assertEquals(port, json.readTree(get("/api/email/config/" + id).body()).get("smtpPortNumber").asInt());
		assertEquals(200, send("DELETE", "/api/email/config/" + id).statusCode());
		// Once deleted, reading the id answers 404.
		assertEquals(404, get("/api/email/config/" + id).statusCode());
	}

	@Test
	void unreachableServerGivesAnErrorText() throws Exception {
		login("admin", "enhydra");
		// Nothing listens on a newly freed port, so the connection fails and the endpoint answers
		// with a message text and not an exception.
		JsonNode failed = json.readTree(postJson(TEST, config("adm-test-closed", freePort())).body());
		assertFalse(failed.get("message").isNull(), failed.toString());
	}

	/**
	 * One attempt with a five-unit timeout keeps the unreachable case short; no SMTP
	 * authentication is used.
	 */
	private static String config(String name, int port) {
		return "{\"name\":\"" + name + "\",\"email\":\"pwfl@localhost\",\"sourceAddress\":\"pwfl@localhost\","
				+ "\"smtpMailServer\":\"127.0.0.1\",\"smtpPortNumber\":" + port + ",\"timeout\":5,"
				+ "\"emailAuthenticationMethod\":\"NONE\",\"maxAttempts\":1,\"period\":60,\"tryAfter\":1}";
	}

	/**
	 * Binding port 0 lets the system choose a free port, and the socket is closed at once so the
	 * port can be used again.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Sends with no body, as the delete call needs.
	 */
	private HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, HttpRequest.BodyPublishers.noBody())
				.build(), HttpResponse.BodyHandlers.ofString());
	}
}
