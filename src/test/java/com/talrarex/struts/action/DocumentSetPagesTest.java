/*
 * Tests the document-set pages against the running app and database. Each test logs in as admin
 * and takes a nanoTime suffix, so names it creates do not clash. Sets are made through AddLink.do,
 * while set indexes, connections and rights come from the links REST API. The search test also
 * builds a device, a directory, two document classes with indexes, and documents inserted straight
 * into the file and index tables. Ids are read back from the database after each step, because the
 * next step needs them.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.archive.DocumentSetRows.count;
import static com.valdador.pwfl.archive.DocumentSetRows.documentClass;
import static com.valdador.pwfl.archive.DocumentSetRows.documentClassIndex;
import static com.valdador.pwfl.archive.DocumentSetRows.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Document-set pages: sets (AddLink, EditLink, DeleteLink), set indexes and connections (EditLinkIndex,
 * DeleteLinkConnection, DeleteLinkIndex), set rights (EditLinkProtection, DeleteLinkProtection) and the
 * set search (ShowIndexesForLinkSearch, SearchLinks). Indexes, connections and rights are made through the links API, as the
 * pages have no adding of their own.
 */
class DocumentSetPagesTest extends WebAppTestBase {

	/**
	 * Unique per test and appended to every name created, so lookups by name find only this test's
	 * rows.
	 */
	private String suffix;

	@BeforeEach
	void setUp() throws Exception {
		login("admin", "enhydra");
		suffix = Long.toString(System.nanoTime());
	}

	@Test
	void setIsAddedShownForEditingAndDeleted() throws Exception {
		HttpResponse<String> added = post("/AddLink.do", Map.of("linkName", "set" + suffix, "linkDescr", "about"));
		assertTrue(added.body().contains("messageType: success"), added.body());
		// Reads the new set's id back by its name and description; a null here means the add did
		// not store a row.
		Long linkId = id("select id from pm_links where name = ? and description = 'about'", "set" + suffix);
		assertNotNull(linkId);

		String edit = get("/EditLink.do?linkId=" + linkId).body();
		assertTrue(edit.contains("name=\"linkName\" value=\"set" + suffix + "\""), edit);

		HttpResponse<String> deleted = post("/DeleteLink.do", Map.of("linkId", linkId.toString()));
		assertTrue(deleted.body().contains("Document set was deleted"), deleted.body());
		// Deletion is confirmed by the database, not only by the page text.
		assertEquals(0, count("select count(*) from pm_links where id = ?", linkId));
	}

	@Test
	void indexIsShownForEditingAndItsConnectionAndItselfAreDeleted() throws Exception {
		long linkId = link();
		long indexId = index(linkId, "invoice");
		long docClassId = documentClass("class" + suffix);
		// Links the set's index to an index of a new document class; that connection is deleted
		// first below.
		long connectionId = connect(linkId, indexId, docClassId, documentClassIndex(docClassId, "invoiceNo"));

		String edit = get("/EditLinkIndex.do?indexId=" + indexId).body();
		// The edit form must show the index's name and the set it belongs to.
		assertTrue(edit.contains("name=\"indexName\" value=\"invoice\"")
				&& edit.contains("name=\"linkId\" value=\"" + linkId + "\""), edit);

		String noConnection = post("/DeleteLinkConnection.do", Map.of("linkId", Long.toString(linkId),
				"connectionId", Long.toString(connectionId))).body();
		assertTrue(noConnection.contains("Connection was deleted"), noConnection);
		// The connection row must be gone before its index is deleted.
		assertEquals(0, count("select count(*) from pm_link_connections where id = ?", connectionId));

		String noIndex = post("/DeleteLinkIndex.do", Map.of("linkId", Long.toString(linkId), "indexId",
				Long.toString(indexId))).body();
		assertTrue(noIndex.contains("Index was deleted"), noIndex);
		assertEquals(0, count("select count(*) from pm_link_indexes where id = ?", indexId));
	}

	@Test
	void rightOfAUserIsShownAtItsLevelAndDeleted() throws Exception {
		long linkId = link();
		HttpResponse<String> granted = postJson("/api/links/" + linkId + "/protections",
				"{\"userName\":\"reader" + suffix + "\",\"isGroup\":\"false\",\"rightLevel\":\"modify\"}");
		assertEquals(200, granted.statusCode(), granted.body());
		// % is the LIKE wildcard, so the pattern matches every right level stored under this set.
		String level = "system.archive.links." + linkId + ".%";

		String edit = get("/EditLinkProtection.do?linkId=" + linkId + "&userId=reader" + suffix + "&isGroup=false").body();
		// The right stored as "modify" is shown at that level in the edit form.
		assertTrue(edit.contains("name=\"rightLevel\" value=\"modify\""), edit);

		String deleted = post("/DeleteLinkProtection.do", Map.of("linkId", Long.toString(linkId), "userId",
				"reader" + suffix, "isGroup", "false")).body();
		assertTrue(deleted.contains("Right was deleted"), deleted);
		// After deletion, no right of the reader remains under the set.
		assertEquals(0, count("select count(*) from pm_rights where rightlevel like ? and resourcename = ?", level,
				"reader" + suffix));
	}

	@Test
	void searchFindsByASetIndexOnlyInTheClassesItIsConnectedTo() throws Exception {
		// Documents need a class, a class needs a directory, and a directory needs a device. So a
		// device on a fresh temp folder under home is made first.
		post("/AddDevice.do", Map.of("deviceName", "dev" + suffix, "devicePath",
				Files.createTempDirectory(home, "sets").toString(), "deviceSize", "100"));
		post("/AddDirectory.do", Map.of("directoryName", "dir" + suffix, "directorySize", "10", "directoryTreshold", "5",
				"deviceName", id("select id from pm_devices where device_name = ?", "dev" + suffix).toString(),
				"rootDirectory", ""));
		long invoices = storedClass("invoices");
		long letters = storedClass("letters");
		long invoiceNo = storedIndex(invoices, "invoiceNo");
		long letterNo = storedIndex(letters, "letterNo");
		long linkId = link();
		long customer = index(linkId, "customer");
		long other = index(linkId, "other");
		// customer is connected to invoices only, and other to letters only, so a customer value
		// can only match invoices.
		connect(linkId, customer, invoices, invoiceNo);
		connect(linkId, other, letters, letterNo);
		// Of three documents, only this one should be found. The invoice C2 has another value, and
		// the letter C1 sits behind the other index, which is left blank in the search.
		long found = document(invoices, invoiceNo, "C1");
		document(invoices, invoiceNo, "C2");
		document(letters, letterNo, "C1");

		String form = get("/ShowIndexesForLinkSearch.do?linkId=" + linkId).body();
		assertTrue(form.contains("name=\"lines[1].varName\" value=\"" + customer + "\"") && form.contains("letters" + suffix)
				&& form.contains("preventSearch: false"), form);

		// Map.of takes at most 10 pairs, and the search needs 11. So two maps are merged into a
		// HashMap.
		Map<String, String> search = new HashMap<>(Map.of("lines[0].varName", "linkId", "lines[0].varValue",
				Long.toString(linkId), "lines[1].varName", Long.toString(customer), "lines[1].varValue", "C1",
				"lines[1].varShow", "on", "lines[2].varName", Long.toString(other), "lines[2].varValue", ""));
		search.putAll(Map.of("docclasses[0].varID", Long.toString(invoices), "docclasses[0].varValue", "on",
				"docclasses[1].varID", Long.toString(letters), "docclasses[1].varValue", "on"));
		String result = post("/SearchLinks.do", search).body();
		// Exactly one hit, and its file id is the invoice with C1.
		assertTrue(result.contains("iMaxPageSize: 1") && result.contains("<td class=\"fileId\">" + found + "</td>"), result);
	}

	private long storedClass(String name) throws Exception {
		// Makes a class in this test's directory with encoding, compressing and indexing off. Its
		// id is read back by the suffixed name.
		post("/AddDocClass.do", Map.of("docclassName", name + suffix, "docclassDescr", "", "directoryName",
				id("select id from pm_directories where directory_name = ?", "dir" + suffix).toString(),
				"expireDocumentType", "none", "docclassEncoding", "false", "docclassComperssing", "false",
				"docclassIndexing", "false", "maxFileSize", "0"));
		return id("select id from pm_docclasses where name = ?", name + suffix);
	}

	private long storedIndex(long docClassId, String name) throws Exception {
		// The index is added through the document-classes API as a STRING index without patterns.
		// Its id is read back by name within the class.
		HttpResponse<String> added = postJson("/api/documents/classes/" + docClassId + "/indices/add",
				"{\"name\":\"" + name + "\",\"description\":\"\",\"type\":\"STRING\",\"indexPatterns\":[]}");
		assertEquals(200, added.statusCode(), added.body());
		return id("select id from pm_docclass_indexes where name = ? and docclassid = ?", name, docClassId);
	}

	/** A stored document of the class with the index value; its file id. */
	private static long document(long docClassId, long indexId, String value) throws Exception {
		// Inserts a file row with a fixed placeholder path and returns its id.
		long file = id("insert into pm_files (org_name, name, path, uploader, file_date, size, compressed, encrypted,"
				+ " documentclass_id) values ('doc.txt', 'doc.txt', '/nowhere', 'admin', now(), 1, false, false, ?)"
				+ " returning id", docClassId);
		// The version row points to the file itself as its newest version.
		id("insert into pm_file_versions (fileid, newest_fileid, version) values (?, ?, 1) returning id", file, file);
		// The class's index table name and the index column name are built from the ids by
		// concatenation.
		id("insert into pm_idx000" + docClassId + " (fileid, idx000" + indexId + ") values (?, ?) returning id", file, value);
		return file;
	}

	private long link() throws Exception {
		// The set has an empty description, and its id is looked up by the suffixed name alone.
		post("/AddLink.do", Map.of("linkName", "set" + suffix, "linkDescr", ""));
		return id("select id from pm_links where name = ?", "set" + suffix);
	}

	private long index(long linkId, String name) throws Exception {
		HttpResponse<String> added = postJson("/api/links/" + linkId + "/index", "{\"indexName\":\"" + name
				+ "\",\"indexDescription\":\"\",\"indexType\":\"string\",\"indexValues\":\"\"}");
		assertEquals(200, added.statusCode(), added.body());
		// Looked up by set and name, so two indexes of one set need different names.
		return id("select id from pm_link_indexes where linkid = ? and name = ?", linkId, name);
	}

	private long connect(long linkId, long indexId, long docClassId, long docIndexId) throws Exception {
		HttpResponse<String> connected = postJson("/api/links/" + linkId + "/connections", "{\"linkIndexId\":" + indexId
				+ ",\"documentClassId\":" + docClassId + ",\"documentClassIndexId\":" + docIndexId + "}");
		assertEquals(200, connected.statusCode(), connected.body());
		// Looked up by index and class, which the connections made in these tests keep unique.
		return id("select id from pm_link_connections where link_indexid = ? and docclassid = ?", indexId, docClassId);
	}
}
