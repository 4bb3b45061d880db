/*
 * Checks certificate staging, import, renaming and removal against a private copy of the JRE trust
 * store. Before each test, the cacerts file is copied into a temporary directory, and java.home is
 * pointed there. After the test, the property is restored. The upload test exports a certificate
 * already in the system store, uploads it as a file, imports it, renames it and deletes it, and
 * opens the copied store directly to check each step. The other test checks that a bad new alias
 * and an unknown alias are refused.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Certificate staging and import (from an uploaded file), certificate store (list, export, rename,
 * delete, restart flag) and the trusted-certificates service that keeps them in the JRE trust store. The
 * program's JRE home is pointed at a copy of the trust store for the test.
 */
class CertificatesTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();
	/**
	 * The real java.home, kept so it can be restored after each test.
	 */
	private String javaHome;
	/**
	 * The copied cacerts that the server is expected to change and that inTrustStore reads.
	 */
	private Path trustStore;

	/**
	 * The copy keeps the layout lib/security/cacerts under the new home. The checks only hold if
	 * the server resolves the trust store from java.home when it is called.
	 */
	@BeforeEach
	void copyOfTheTrustStore() throws Exception {
		javaHome = System.getProperty("java.home");
		Path jre = Files.createTempDirectory("adm-jre");
		trustStore = Files.createDirectories(jre.resolve("lib/security")).resolve("cacerts");
		Files.copy(Paths.get(javaHome, "lib", "security", "cacerts"), trustStore);
		System.setProperty("java.home", jre.toString());
		login("admin", "enhydra");
	}

	@AfterEach
	void realTrustStore() {
		// Only the property is restored; the temporary directory and its copy are left in place.
		System.setProperty("java.home", javaHome);
	}

	@Test
	void uploadedCertificateIsStagedImportedRenamedAndRemoved() throws Exception {
		// The first system certificate's alias is exported as PEM and reused as the upload, so the
		// test needs no certificate file of its own.
		String systemAlias = json.readTree(get("/api/certificates/system").body()).get("data").get(0).get("alias").asText();
		String pem = get("/api/certificates/system/exportCert?alias=" + systemAlias).body();
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"), pem);

		// The upload is only staged under a uuid; its alias, "adm-test", is the file name without
		// the .pem extension.
		JsonNode staged = json.readTree(upload("adm-test.pem", pem).body());
		String uuid = staged.get("data").get("uuid").asText();
		assertEquals("adm-test", json.readTree(get("/api/certificates/cache?uuid=" + uuid).body()).get("data").get(0)
				.get("alias").asText());
		assertTrue(json.readTree(postJson("/api/certificates/cache/import", "{\"uuid\":\"" + uuid + "\"}").body())
				.get("success").asBoolean());
		// The entry is stored in the trust store with a "pwfl_" prefix, while the API lists and
		// exports it under the plain alias.
		assertTrue(inTrustStore("pwfl_adm-test"));
		assertTrue(get("/api/certificates").body().contains("\"alias\":\"adm-test\""));
		// After an import, the store reports that a restart is required.
		assertTrue(json.readTree(get("/api/certificates/restartRequired").body()).get("data").asBoolean());
		// Leading and trailing whitespace are trimmed before the exported PEM is compared with the
		// upload.
		assertEquals(pem.trim(), get("/api/certificates/exportCert?alias=adm-test").body().trim());

		assertTrue(json.readTree(send("PUT", "/api/certificates", "{\"alias\":\"adm-test\",\"newAlias\":\"adm-renamed\"}"))
				.get("success").asBoolean());
		// Renaming moves the entry to the new prefixed alias in the copied store.
		assertTrue(inTrustStore("pwfl_adm-renamed"));
		assertTrue(json.readTree(send("DELETE", "/api/certificates?alias=adm-renamed", null)).get("success").asBoolean());
		assertFalse(inTrustStore("pwfl_adm-renamed"));
	}

	@Test
	void wrongAliasesAreRefused() throws Exception {
		// a custom alias is letters, digits, '_', '-', '(' and ')' only; a missing one cannot be removed
		assertFalse(json.readTree(send("PUT", "/api/certificates", "{\"alias\":\"none\",\"newAlias\":\"a b\"}"))
				.get("success").asBoolean());
		assertFalse(json.readTree(send("DELETE", "/api/certificates?alias=adm-none", null)).get("success").asBoolean());
	}

	/**
	 * Opens the copied store with the JDK's default trust-store password and checks for the
	 * prefixed alias.
	 */
	private boolean inTrustStore(String alias) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(trustStore.toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore.containsAlias(alias);
	}

	/**
	 * Builds a multipart body by hand with one part named "files"; the boundary text must not
	 * appear inside the content.
	 */
	private HttpResponse<String> upload(String fileName, String content) throws Exception {
		String boundary = "admTestBoundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/certificates/cache/fetchFromCert"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Sends a JSON request and returns only the body; a null body sends an empty request.
	 */
	private String send(String method, String path, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
