/*
 * Tests audit capture and the audit browser servlets on the running program. The first test notes
 * the highest audit id, logs out, polls pm_audits for a newer AUDIT_LOG_OUT row, then finds it
 * again through GetAudits and GetAuditDetails. The second drives GetAudits filters (type, success,
 * several types joined by ';', user), sorting and paging. The third calls AuditDetails.decompose
 * directly on parameter strings whose entries are joined by @AUDIT_PARAM@ and checks the names and
 * values it yields.
 */
package com.valdador.pwfl.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.audit.detail.AuditDetails;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Audit capture for every request, audit browser list and details, the audit service behind it
 * (filters, sorting, paging, single audit).
 */
class AuditTest extends WebAppTestBase {

	/**
	 * Both servlets are reached by class name with the customServlet suffix.
	 */
	private static final String AUDITS = "/com.valdador.pwfl.audit.servlet.GetAudits.customServlet";
	private static final String DETAILS = "/com.valdador.pwfl.audit.servlet.GetAuditDetails.customServlet";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void requestLeavesAnAuditThatTheBrowserListsAndDetails() throws Exception {
		login("admin", "enhydra");
		// Only rows above this id count, so audits from earlier tests or runs are ignored.
		long before = lastAuditId();
		get("/Logout.do");
		long id = 0;
		// the filter stores the audit after the redirect has gone out, so the row may come a moment later
		for (int tries = 0; id == 0 && tries < 50; tries++) {
			try (Connection db = db(); PreparedStatement query = db.prepareStatement(
					"select id, userId, auditCategory from pm_audits where id > ? and auditType = 'AUDIT_LOG_OUT'")) {
				query.setLong(1, before);
				try (ResultSet rows = query.executeQuery()) {
					if (rows.next()) {
						id = rows.getLong(1);
						assertEquals("admin", rows.getString(2));
						assertEquals("AUDIT_LOGGING", rows.getString(3));
					} else {
						Thread.sleep(100);
					}
				}
			}
		}
		assertTrue(id > 0, "the logout left no audit");

		// The logout ended the session, so the browser servlets are called after a fresh login.
		login("admin", "enhydra");
		JsonNode list = json.readTree(get(AUDITS + "?start=0&limit=5&auditType=AUDIT_LOG_OUT").body());
		// The first listed logout must be the one just found, which holds only if the list puts
		// the newest audit first.
		assertEquals(String.valueOf(id), list.get("audits").get(0).get("auditId").asText(), list.toString());
		JsonNode details = json.readTree(get(DETAILS + "?auditId=" + id).body());
		assertTrue(details.get("success").asBoolean(), details.toString());
		// The test client reaches the server over loopback, so that is the recorded address.
		assertEquals("127.0.0.1", details.get("auditDetails").get("mainInfo").get("ipAddress").asText());
	}

	@Test
	void listFiltersSortsAndPages() throws Exception {
		login("admin", "enhydra");
		// A wrong password leaves at least one failed AUDIT_LOG_IN for the success filter below.
		post(LOGIN_SERVLET, java.util.Map.of("username", "admin", "password", "wrong"));
		login("admin", "enhydra");

		JsonNode failed = json.readTree(get(AUDITS + "?start=0&limit=100&auditType=AUDIT_LOG_IN&auditSuccess=false").body());
		assertTrue(failed.get("total").asLong() >= 1, failed.toString());
		failed.get("audits").forEach(audit -> assertFalse(audit.get("auditSuccess").asBoolean(), audit.toString()));

		// Types joined by ';' are combined, so the total exceeds the failed logins alone; limit 1
		// caps the page size, not the total.
		JsonNode all = json.readTree(get(AUDITS + "?start=0&limit=1&auditType=AUDIT_LOG_IN;AUDIT_LOG_OUT").body());
		assertEquals(1, all.get("audits").size());
		assertTrue(all.get("total").asLong() > failed.get("total").asLong(), all.toString());

		// sort is a URL-encoded JSON list of property and direction; ascending by id puts the
		// smaller id first.
		String ascending = URLEncoder.encode("[{\"property\":\"id\",\"direction\":\"ASC\"}]", StandardCharsets.UTF_8);
		JsonNode first = json.readTree(get(AUDITS + "?start=0&limit=2&sort=" + ascending).body());
		assertTrue(first.get("audits").get(0).get("auditId").asLong() < first.get("audits").get(1).get("auditId").asLong(),
				first.toString());

		JsonNode nobody = json.readTree(get(AUDITS + "?start=0&limit=5&userId=nobody-adm").body());
		assertEquals(0, nobody.get("total").asLong());
		// a request without paging gives an empty answer
		assertEquals(0, json.readTree(get(AUDITS).body()).get("total").asLong());
		// A non-numeric auditId gives a JSON answer with success false.
		assertFalse(json.readTree(get(DETAILS + "?auditId=x").body()).get("success").asBoolean());
	}

	@Test
	void detailsOfAnAssociationWithNoIndexPairsKeepEveryEntry() {
		// decompose prefixes each name with AUDIT_PARAM_, which the mapping strips for comparison;
		// the empty associatedIndexes entry is kept with an empty value.
		assertEquals("BASE_CLASS=invoices, ASSOCIATED_CLASS=orders, ASSOCIATED_INDEXES=, DISPLAYED_INDEXES=date, SEPARATOR=;",
				new AuditDetails(AuditTypes.AUDIT_ADMIN_ADD_DOC_CLASS_ASSOCIATION).decompose("baseClass=invoices@AUDIT_PARAM@"
						+ "associatedClass=orders@AUDIT_PARAM@associatedIndexes=@AUDIT_PARAM@displayedIndexes=date@AUDIT_PARAM@separator=;")
						.stream().map(param -> param.getParamName().replace("AUDIT_PARAM_", "") + "=" + param.getParamValue())
						.collect(Collectors.joining(", ")));
		// as the association API writes them when the old association had no index pairs
		List<AuditParam> details = new AuditDetails(AuditTypes.AUDIT_ADMIN_UPDATE_DOC_CLASS_ASSOCIATION).decompose(
				"baseClass=invoices@AUDIT_PARAM@associatedClass=orders;orders@AUDIT_PARAM@associatedIndexes=number,no"
						+ "@AUDIT_PARAM@oldAssociatedIndexes=@AUDIT_PARAM@displayedIndexes=date@AUDIT_PARAM@oldDisplayedIndexes=date"
						+ "@AUDIT_PARAM@separator=; > ;");
		// For an update, "orders;orders" becomes "orders > orders", the pair "number,no" becomes
		// "number -> no", and new and old entries get NEW_ and OLD_ names; the empty old index
		// list is still kept.
		assertEquals("BASE_CLASS=invoices, ASSOCIATED_CLASS=orders > orders, NEW_ASSOCIATED_INDEXES=number -> no, "
				+ "OLD_ASSOCIATED_INDEXES=, NEW_DISPLAYED_INDEXES=date, OLD_DISPLAYED_INDEXES=date, SEPARATOR=; > ;",
				details.stream().map(param -> param.getParamName().replace("AUDIT_PARAM_", "") + "=" + param.getParamValue())
						.collect(Collectors.joining(", ")));
	}

	/**
	 * coalesce yields 0 on an empty table, so any new audit still has a larger id.
	 */
	private static long lastAuditId() throws Exception {
		try (Connection db = db(); PreparedStatement query = db.prepareStatement("select coalesce(max(id), 0) from pm_audits");
				ResultSet rows = query.executeQuery()) {
			rows.next();
			return rows.getLong(1);
		}
	}
}
