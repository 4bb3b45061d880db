/*
 * Checks that advanced process search takes its hits from Elasticsearch when the feature
 * parameters are on. The first test indexes a hand-built process document and then searches for
 * it. The second starts two processes through the process API and expects the program's own
 * indexing to make each findable by its customer value. Both point ELASTIC_URL at an Elasticsearch
 * endpoint the test starts, and their finally blocks turn the flags off and stop the endpoint so
 * that later tests are not left searching the index.
 */
package com.valdador.pwfl.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.indexer.workflow.common.model.StateModel;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import com.talrarex.servlet.packages.XpdlRepository;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Map;

import elasticsearch.standin.ElasticsearchStandIn;
import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

/**
 * Advanced search on Elasticsearch: with the ELASTIC feature and ELASTIC_ENABLED on, the hits come from the
 * indexed processes (the Elasticsearch stand-in) and are turned into result rows; the program indexes the processes
 * it starts.
 */
class ElasticAdvanceProcessSearchTest extends SearchTestBase {

	@Test
	void hitsComeFromTheIndex() throws Exception {
		ElasticsearchStandIn elastic = new ElasticsearchStandIn();
		elastic.start(0);
		try {
			String processId = startedProcess();
			String definition = SearchModels.definitionOf(processId);
			search(processId, false);
			ProcessDetails details = new ProcessDetails();
			details.setProcessId(processId);
			details.setProcessDefId(definition);
			details.setName(Map.of("en", "Order process", "pl", "Order process"));
			details.setState(new StateModel("open.running", 1000001L));
			details.setStartedDate(new Date());
			ProcessModel model = new ProcessModel();
			model.setProcessDetails(details);
			// The header variable "customer" is the value that the result row must show; the
			// page-text assertion below checks for it.
			model.setHeaderVariables(Map.of("customer", new ValueModel("ACME", null, null, null, null)));
			elastic.index("process", processId, model);
			setParameter("ELASTIC_URL", elastic.getUrl());
			setParameter("ELASTIC_ENABLED", "true");
			setParameter("EXPERIMENTAL_ELASTIC", "true");

			// This search runs after the flags are set, so its hits come from the index; a total
			// of 1 means only the indexed document matched.
			String searchId = search(processId, false);
			JsonNode page = getJson("/api/search/advance/" + searchId + "?start=0&limit=10");
			assertEquals(1, page.get("total").asInt(), page.toString());
			assertEquals(processId, page.get("data").get(0).get("processId").asText());
			assertTrue(page.toString().contains("ACME"), page.toString());
		} finally {
			setParameter("EXPERIMENTAL_ELASTIC", "false");
			setParameter("ELASTIC_ENABLED", "false");
			elastic.stop();
		}
	}

	@Test
	void processesStartedThroughTheProgramAreIndexedAndFoundByTheirValues() throws Exception {
		ElasticsearchStandIn elastic = new ElasticsearchStandIn();
		elastic.start(0);
		try {
			// Copies order.xpdl under a fresh package id into the home xpdl folder and opens it in
			// Shark, so processes of that package can be created.
			String packageId = XpdlRepository.uniqueId("th_order");
			XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
			Shark.getInstance().getAdminInterface().getPackageAdministration()
					.openPkg(home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
			login("admin", "enhydra");
			// The flags are set before the two processes start, so they are created while indexing
			// is on.
			setParameter("ELASTIC_URL", elastic.getUrl());
			setParameter("ELASTIC_ENABLED", "true");
			setParameter("EXPERIMENTAL_ELASTIC", "true");
			String acme = started(packageId, "ACME");
			String globex = started(packageId, "Globex");

			assertEquals(acme, found(acme, "ACME"));
			// Both searches use the definition of the first process, which the second shares
			// because both come from one package; each customer value must find its own process.
			assertEquals(globex, found(acme, "Globex"));
		} finally {
			setParameter("EXPERIMENTAL_ELASTIC", "false");
			setParameter("ELASTIC_ENABLED", "false");
			elastic.stop();
		}
	}

	/** Starts a process of the package through the process API with the value of "customer"; returns its id. */
	private String started(String packageId, String customer) throws Exception {
		// processDefId is the package id plus "_process", and the customer value goes into the
		// "variables" map of the JSON body.
		HttpResponse<String> created = postJson("/api/processes/create", "{\"packageId\":\"" + packageId
				+ "\",\"processDefId\":\"" + packageId + "_process\",\"variables\":{\"customer\":\"" + customer + "\"}}");
		assertEquals(200, created.statusCode(), created.body());
		return json.readTree(created.body()).get("processId").asText();
	}

	/** The one process that the search over the definition of the given process finds by the customer value. */
	private String found(String processId, String customer) throws Exception {
		// Puts the customer value into the model's STRING field by text replacement:
		// '{"type":"STRING",' becomes '{"type":"STRING","value":"<customer>",'. Every STRING field
		// in the model receives the value.
		String model = SearchModels.model(SearchModels.definitionOf(processId), false)
				.replace("{\"type\":\"STRING\",", "{\"type\":\"STRING\",\"value\":\"" + customer + "\",");
		HttpResponse<String> posted = post("/AdvanceProcessSearch.do", Map.of("searchFormModel", SearchModels.encoded(model)));
		// The form answers with a redirect; the searchId is the text after "searchId=" up to the
		// next "&", so ".../x?searchId=17&a=1" gives "17".
		String location = posted.headers().firstValue("Location").orElseThrow();
		String searchId = location.substring(location.indexOf("searchId=") + "searchId=".length()).replaceAll("&.*", "");
		JsonNode page = getJson("/api/search/advance/" + searchId + "?start=0&limit=10");
		// Exactly one hit is expected, so the first row's processId identifies the process found.
		assertEquals(1, page.get("total").asInt(), page.toString());
		assertTrue(page.toString().contains(customer), page.toString());
		return page.get("data").get(0).get("processId").asText();
	}
}
