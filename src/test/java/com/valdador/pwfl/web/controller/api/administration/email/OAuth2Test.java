/*
 * Exercises the OAuth2 client and connection endpoints against a token endpoint served by the JDK
 * HttpServer on a free loopback port. The token handler records each form body it receives, in
 * arrival order, and answers with an access token numbered by how many requests it has seen. The
 * first grant therefore yields token-1 and the second token-2, and the assertions use that number
 * to tell the client-credentials grant from the later code exchange. The server is stopped in a
 * finally block, so a failing assertion does not leave it running for the next test.
 */
package com.valdador.pwfl.web.controller.api.administration.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.test.WebAppTestBase;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * OAuth2 mail clients and connections: a client-credentials client is stored, gets one connection from its
 * token endpoint (a second is refused), the code callback refreshes that connection and sends the browser back to
 * the e-mail configuration, and connection and client are deleted. The token endpoint is a small HTTP server on
 * this machine.
 */
class OAuth2Test extends WebAppTestBase {

	/**
	 * JUnit creates a new instance for each test method by default, so each test gets its own
	 * mapper.
	 */
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void clientGetsAConnectionThatTheCallbackRefreshes() throws Exception {
		login("admin", "enhydra");
		List<String> grants = new ArrayList<>();
		// Port 0 asks the operating system for any free port; the port actually bound is read back
		// when the token URL is built. A backlog of 0 leaves the queue length to the system
		// default.
		HttpServer tokens = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tokens.createContext("/token", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			String form = body.toString(StandardCharsets.UTF_8);
			// The list index follows request order, so index 0 is the connection's grant and index
			// 1 is the code exchange from the redirect.
			grants.add(form);
			// The number comes from the list size after the add, so the first request answers
			// token-1, the second token-2.
			byte[] answer = ("{\"access_token\":\"token-" + grants.size() + "\",\"expires_in\":3600,\"scope\":\"mail\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The length passed is the exact byte count, so the body has to be written in full
			// before the exchange is closed.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		tokens.start();
		try {
			String tokenUrl = "http://127.0.0.1:" + tokens.getAddress().getPort() + "/token";
			// The id read from the answer is the server's key for the stored client, not the
			// clientId field sent in the body; every later path uses that key.
			JsonNode registered = json.readTree(postJson("/api/oauth/clients", "{\"name\":\"aud-client\",\"authenticationMethod\":"
					+ "\"CLIENT_CREDENTIALS\",\"clientId\":\"aud-id\",\"clientSecret\":\"s3\",\"scope\":\"mail\",\"tokenUrl\":\""
					+ tokenUrl + "\"}").body());
			String clientId = registered.get("id").asText();

			// For a client-credentials client, creating a connection fetches a token at once, so
			// the connection already carries token-1.
			JsonNode connection = json.readTree(post("/api/oauth/connections?clientId=" + clientId, java.util.Map.of()).body());
			assertEquals("token-1", connection.get("accessToken").asText(), connection.toString());
			assertTrue(grants.get(0).contains("grant_type=client_credentials") && grants.get(0).contains("client_secret=s3"),
					grants.get(0));
			// A client may hold only one connection: the second request is refused with 400, and
			// the listing still reports a total of 1.
			assertEquals(400, post("/api/oauth/connections?clientId=" + clientId, java.util.Map.of()).statusCode());
			JsonNode listed = json.readTree(get("/api/oauth/clients/" + clientId + "/connections").body());
			assertEquals(1, listed.get("total").asInt(), listed.toString());
			String connectionId = connection.get("id").asText();

			// The callback finds the connection through the oauth_connection_id cookie rather than
			// a query parameter. The 302 can only be checked because this client hands back the
			// redirect instead of following it.
			HttpResponse<String> back = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/oauth/redirect?code=c0de"))
					.header("Cookie", "oauth_connection_id=" + connectionId).GET().build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(302, back.statusCode());
			assertTrue(back.headers().firstValue("Location").orElse("").endsWith("/Admin.do?tab=configuration#emailconfiguration"));
			assertTrue(back.headers().allValues("Set-Cookie").toString().contains("redirectSuccess=true"),
					back.headers().allValues("Set-Cookie").toString());
			// The code exchange is the second grant, and it carries the code taken from the
			// callback's query string.
			assertTrue(grants.get(1).contains("grant_type=authorization_code") && grants.get(1).contains("code=c0de"));
			assertEquals("token-2", json.readTree(get("/api/oauth/clients/" + clientId).body()).get("connections").get(0)
					.get("accessToken").asText());

			// The connection is deleted before its client; the client is then gone, and reading it
			// answers 404.
			assertEquals(200, delete("/api/oauth/connections/" + connectionId).statusCode());
			assertEquals(200, delete("/api/oauth/clients/" + clientId).statusCode());
			assertEquals(404, get("/api/oauth/clients/" + clientId).statusCode());
		} finally {
			tokens.stop(0);
		}
	}

	/**
	 * An authorization-code client cannot get a connection through this endpoint: the request
	 * answers 400 with a plain-text reason. The client is deleted afterwards so it does not remain
	 * in the store.
	 */
	@Test
	void onlyClientCredentialsClientsConnectHere() throws Exception {
		login("admin", "enhydra");
		JsonNode registered = json.readTree(postJson("/api/oauth/clients", "{\"name\":\"aud-code-client\",\"authenticationMethod\":"
				+ "\"AUTHORIZATION_CODE\",\"clientId\":\"aud-code\",\"tokenUrl\":\"http://127.0.0.1:1/token\"}").body());
		HttpResponse<String> refused = post("/api/oauth/connections?clientId=" + registered.get("id").asText(), java.util.Map.of());
		assertEquals(400, refused.statusCode());
		assertEquals("Wrong client authentication method", refused.body());
		assertEquals(200, delete("/api/oauth/clients/" + registered.get("id").asText()).statusCode());
	}

	/**
	 * Sends a DELETE with no body through the shared client and returns the status and the body as
	 * a string.
	 */
	private HttpResponse<String> delete(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).DELETE().build(), HttpResponse.BodyHandlers.ofString());
	}
}
