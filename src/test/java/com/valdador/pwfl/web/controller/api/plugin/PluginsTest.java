/*
 * Each test logs in as admin. pluginJar builds an in-memory jar holding only a plugin.properties
 * file from the test resources, and upload posts it to the install endpoint as multipart form
 * data. The tests then check the plugin pages, the JSON entry for a plugin, the refusal to start
 * an unlicensed plugin, and stopping and starting a plugin. The dashboard plugin is expected to
 * stay running throughout.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plugin list, plugins and licence files, plugin list entry. The plugin jars are built here from
 * plugins/&lt;name&gt;/plugin.properties of the test resources.
 */
class PluginsTest extends WebAppTestBase {

	/**
	 * The dashboard plugin is expected to be running with no licence needed, and a stop request
	 * for it must not succeed.
	 */
	private static final String DASHBOARD_PLUGIN = "com.valdador.plugin-dashboard";

	private final ObjectMapper json = new ObjectMapper();

	@BeforeEach
	void logIn() throws Exception {
		login("admin", "enhydra");
	}

	@Test
	void pluginListShowsTheInstalledPlugins() throws Exception {
		// The install response reports success in its "success" field.
		assertTrue(json.readTree(upload("/api/plugins/install", "free.jar", pluginJar("free")).body()).get("success").asBoolean());

		HttpResponse<String> page = get("/Plugins.do");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("com.example.free-plugin") && page.body().contains("Free test plugin"), page.body());
		HttpResponse<String> uninstallPage = get("/UninstallPlugin.do");
		// The uninstall page lists the plugin's id in its own table cell.
		assertTrue(uninstallPage.body().contains("<td>com.example.free-plugin</td>"), uninstallPage.body());
	}

	@Test
	void pluginEntryTellsStateAndLicence() throws Exception {
		HttpResponse<String> response = get("/api/plugins/" + DASHBOARD_PLUGIN);
		assertEquals(200, response.statusCode());
		JsonNode entry = json.readTree(response.body());
		assertTrue(entry.get("running").asBoolean());
		assertEquals("Dashboards", entry.get("name").asText());
		assertEquals("No licence needed", entry.get("license").asText());

		// An id that names no plugin answers 404.
		assertEquals(404, get("/api/plugins/com.example.no-such-plugin").statusCode());
	}

	@Test
	void unlicensedPluginIsInstalledButRefusedToRun() throws Exception {
		JsonNode installed = json.readTree(upload("/api/plugins/install", "licensed.jar", pluginJar("licensed")).body());
		assertTrue(installed.get("success").asBoolean(), installed.toString());
		// The install succeeds, but the plugin stays stopped, and its licence is reported as "No
		// licence".
		assertFalse(installed.get("entity").get("running").asBoolean());
		assertEquals("No licence", installed.get("entity").get("license").asText());

		HttpResponse<String> start = post("/api/plugins/com.example.licensed-plugin/start", Map.of("force", "true"));
		// Even with force=true, the start is refused with 412 and the reason UNLICENSED.
		assertEquals(412, start.statusCode());
		assertEquals("UNLICENSED", json.readTree(start.body()).get("licenseResolution").asText());

		// a licence file that the issuer did not sign is refused
		JsonNode licence = json.readTree(upload("/api/plugins/install", "forged.lic",
				"com.example.licensed-plugin;;;".getBytes(StandardCharsets.UTF_8)).body());
		// The .lic upload goes through the same install endpoint and fails, and the plugin remains
		// stopped.
		assertFalse(licence.get("success").asBoolean(), licence.toString());
		assertFalse(json.readTree(get("/api/plugins/com.example.licensed-plugin").body()).get("running").asBoolean());
	}

	@Test
	void pluginStopsAndStartsAgainButTheSystemsOwnDoesNot() throws Exception {
		// The response is not checked here; the stop call's 200 below relies on this plugin being
		// installed.
		upload("/api/plugins/install", "free.jar", pluginJar("free"));
		assertEquals(200, post("/api/plugins/com.example.free-plugin/stop", Map.of()).statusCode());
		assertFalse(json.readTree(get("/api/plugins/com.example.free-plugin").body()).get("running").asBoolean());
		assertEquals(200, post("/api/plugins/com.example.free-plugin/start", Map.of()).statusCode());
		assertTrue(json.readTree(get("/api/plugins/com.example.free-plugin").body()).get("running").asBoolean());

		// Any non-200 answer counts as a refusal; what matters is that the dashboard plugin is
		// still running afterwards.
		assertNotEquals(200, post("/api/plugins/" + DASHBOARD_PLUGIN + "/stop", Map.of()).statusCode());
		assertTrue(json.readTree(get("/api/plugins/" + DASHBOARD_PLUGIN).body()).get("running").asBoolean());
	}

	/**
	 * The try block closes the jar before the bytes are read, so the jar's closing records are
	 * included in the returned array.
	 */
	private static byte[] pluginJar(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes);
				InputStream descriptor = PluginsTest.class.getResourceAsStream("/plugins/" + name + "/plugin.properties")) {
			jar.putNextEntry(new JarEntry("plugin.properties"));
			descriptor.transferTo(jar);
			jar.closeEntry();
		}
		return bytes.toByteArray();
	}

	/**
	 * The multipart body is built by hand as one part named "file" with the given file name and an
	 * octet-stream type. The nanoTime boundary opens the part, and the same boundary with trailing
	 * dashes closes the body.
	 */
	private HttpResponse<String> upload(String path, String fileName, byte[] content) throws Exception {
		String boundary = "----plugin" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}
}
