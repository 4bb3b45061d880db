/*
 * Builds document sets through /api/links and checks both the JSON replies and the pm_links,
 * pm_link_indexes and pm_link_connections tables through DocumentSetRows. Every name carries a
 * suffix taken before each test, so repeated runs do not meet the duplicate-name check. Document
 * classes and their indexes are made with DocumentSetRows helpers, while sets and set indexes go
 * through the API, and addLink and addIndex then look up the new id by name. The send helper
 * covers the PATCH, PUT and DELETE calls with an optional JSON body.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import static com.valdador.pwfl.archive.DocumentSetRows.count;
import static com.valdador.pwfl.archive.DocumentSetRows.documentClass;
import static com.valdador.pwfl.archive.DocumentSetRows.documentClassIndex;
import static com.valdador.pwfl.archive.DocumentSetRows.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Document sets API (/api/links: sets, their indexes, connections and protections) and set-class
 * associations (/api/links/{id}/associations).
 */
class LinkApiTest extends WebAppTestBase {

	/**
	 * Set before each test from System.nanoTime and appended to every set and class name.
	 */
	private String suffix;

	@BeforeEach
	void setUp() throws Exception {
		login("admin", "enhydra");
		suffix = Long.toString(System.nanoTime());
	}

	@Test
	void setWithIndexConnectionAndProtectionIsBuiltListedAndDeleted() throws Exception {
		long linkId = addLink("set" + suffix);
		assertTrue(get("/api/links?limit=1000").body().contains("\"name\":\"set" + suffix + "\""));
		HttpResponse<String> twice = postJson("/api/links", "{\"name\":\"set" + suffix + "\"}");
		// A second set with the same name is refused with 400.
		assertEquals(400, twice.statusCode(), twice.body());

		long indexId = addIndex(linkId, "number");
		assertTrue(get("/api/links/" + linkId + "/index").body().contains("\"indexName\":\"number\""));
		HttpResponse<String> renamed = send("PATCH", "/api/links/" + linkId + "/index/" + indexId,
				"{\"indexName\":\"invoice\",\"indexDescription\":\"\",\"indexType\":\"string\",\"indexValues\":\"\"}");
		assertEquals(200, renamed.statusCode(), renamed.body());
		// The count of rows with the new name shows that the rename reached the table.
		assertEquals(1, count("select count(*) from pm_link_indexes where id = ? and name = 'invoice'", indexId));

		long docClassId = documentClass("class" + suffix);
		long docIndexId = documentClassIndex(docClassId, "invoiceNo");
		// Ties the set index to an index of a document class.
		HttpResponse<String> connected = postJson("/api/links/" + linkId + "/connections", "{\"linkIndexId\":" + indexId
				+ ",\"documentClassId\":" + docClassId + ",\"documentClassIndexId\":" + docIndexId + "}");
		assertEquals(200, connected.statusCode(), connected.body());
		String connections = get("/api/links/" + linkId + "/connections?start=0&limit=10").body();
		// The connection listing shows the class index as translatedName invoiceNo with a total of
		// 1.
		assertTrue(connections.contains("\"translatedName\":\"invoiceNo\"") && connections.contains("\"total\":1"),
				connections);

		// isGroup is sent as the string "false".
		HttpResponse<String> protection = postJson("/api/links/" + linkId + "/protections",
				"{\"userName\":\"admin\",\"isGroup\":\"false\",\"rightLevel\":\"modify\"}");
		assertEquals(200, protection.statusCode(), protection.body());
		String protections = get("/api/links/" + linkId + "/protections?start=0&limit=10").body();
		assertTrue(protections.contains("\"userName\":\"admin\"") && protections.contains("\"rightLevel\":\"modify\""),
				protections);

		HttpResponse<String> deleted = send("DELETE", "/api/links/" + linkId, null);
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertEquals(0, count("select count(*) from pm_link_connections where linkid = ?", linkId));
		assertEquals(0, count("select count(*) from pm_links where id = ?", linkId));
		// Deleting removes the set's connections and the set row; deleting it a second time is
		// answered with 400.
		assertEquals(400, send("DELETE", "/api/links/" + linkId, null).statusCode());
	}

	@Test
	void associationsOfASetWithAClassAreAddedReplacedListedAndDeleted() throws Exception {
		long linkId = addLink("assoc" + suffix);
		long first = addIndex(linkId, "first");
		long second = addIndex(linkId, "second");
		long docClassId = documentClass("assocClass" + suffix);
		long docFirst = documentClassIndex(docClassId, "docFirst");
		long docSecond = documentClassIndex(docClassId, "docSecond");
		// One path, for a set and one class, serves add (POST), replace (PUT), read (GET) and
		// delete (DELETE).
		String path = "/api/links/" + linkId + "/associations/" + docClassId;

		HttpResponse<String> added = postJson(path, "[{\"linkIndexId\":" + first + ",\"documentClassIndexId\":" + docFirst + "}]");
		assertEquals(200, added.statusCode(), added.body());
		HttpResponse<String> replaced = send("PUT", path, "[{\"linkIndexId\":" + second + ",\"documentClassIndexId\":"
				+ docSecond + "}]");
		assertEquals(200, replaced.statusCode(), replaced.body());
		assertEquals(1, count("select count(*) from pm_link_connections where linkid = ? and link_indexid = ?", linkId, second));
		// The PUT replaces instead of adding: only the connection through the second index
		// remains.
		assertEquals(0, count("select count(*) from pm_link_connections where linkid = ? and link_indexid = ?", linkId, first));

		String list = get("/api/links/" + linkId + "/associations").body();
		assertTrue(list.contains("assocClass" + suffix) && list.contains("docSecond"), list);
		assertTrue(get(path).body().contains("\"translatedName\":\"docSecond\""));

		HttpResponse<String> deleted = send("DELETE", path, null);
		assertEquals(200, deleted.statusCode(), deleted.body());
		// Deleting the class associations leaves the set with no connections at all, since this
		// class was its only one.
		assertEquals(0, count("select count(*) from pm_link_connections where linkid = ?", linkId));
	}

	@Test
	void connectionNeedsAnIndexOfTheNamedClassAndIsMadeOnceAndIndexesMoveUp() throws Exception {
		long linkId = addLink("rules" + suffix);
		long first = addIndex(linkId, "first");
		long second = addIndex(linkId, "second");
		long docClassId = documentClass("own" + suffix);
		long ownIndex = documentClassIndex(docClassId, "ownNo");
		long foreignIndex = documentClassIndex(documentClass("foreign" + suffix), "foreignNo");
		String path = "/api/links/" + linkId + "/connections";

		HttpResponse<String> foreign = postJson(path, "{\"linkIndexId\":" + first + ",\"documentClassId\":" + docClassId
				+ ",\"documentClassIndexId\":" + foreignIndex + "}");
		// An index of another class than the named one is refused with 400.
		assertEquals(400, foreign.statusCode(), foreign.body());
		String connection = "{\"linkIndexId\":" + first + ",\"documentClassId\":" + docClassId
				+ ",\"documentClassIndexId\":" + ownIndex + "}";
		assertEquals(200, postJson(path, connection).statusCode());
		HttpResponse<String> twice = postJson(path, connection);
		assertEquals(400, twice.statusCode(), twice.body());
		// The same connection sent twice is refused the second time, and one row remains.
		assertEquals(1, count("select count(*) from pm_link_connections where linkid = ?", linkId));

		assertEquals(200, get("/api/links/" + linkId + "/index/" + second + "/moveUp").statusCode());
		String indexes = get("/api/links/" + linkId + "/index").body();
		// moveUp on the second index puts it ahead of the first, checked by where each name falls
		// in the listing body.
		assertTrue(indexes.indexOf("\"indexName\":\"second\"") < indexes.indexOf("\"indexName\":\"first\""), indexes);
	}

	private long addLink(String name) throws Exception {
		HttpResponse<String> added = postJson("/api/links", "{\"name\":\"" + name + "\",\"description\":\"d\"}");
		assertEquals(200, added.statusCode(), added.body());
		Long linkId = id("select id from pm_links where name = ?", name);
		// The null check makes a missing row fail as an assertion, before the Long is unboxed on
		// return.
		assertNotNull(linkId);
		return linkId;
	}

	private long addIndex(long linkId, String name) throws Exception {
		HttpResponse<String> added = postJson("/api/links/" + linkId + "/index", "{\"indexName\":\"" + name
				+ "\",\"indexDescription\":\"\",\"indexType\":\"string\",\"indexValues\":\"\"}");
		assertEquals(200, added.statusCode(), added.body());
		// Finds the new index by set id and name, so index names must be unique within a set.
		return id("select id from pm_link_indexes where linkid = ? and name = ?", linkId, name);
	}

	/**
	 * A null json sends the request without a body.
	 */
	private HttpResponse<String> send(String method, String path, String json) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.build(), HttpResponse.BodyHandlers.ofString());
	}
}
