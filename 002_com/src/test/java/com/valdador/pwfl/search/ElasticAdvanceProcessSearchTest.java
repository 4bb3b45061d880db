package com.valdador.pwfl.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.indexer.workflow.common.model.StateModel;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import java.util.Date;
import java.util.Map;

import elasticsearch.standin.ElasticsearchStandIn;
import org.junit.jupiter.api.Test;

/**
 * P6-14 advanced search on Elasticsearch: with the ELASTIC feature and ELASTIC_ENABLED on, the hits come from the
 * indexed processes (the Elasticsearch stand-in) and are turned into result rows.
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
			model.setHeaderVariables(Map.of("customer", new ValueModel("ACME", null, null, null, null)));
			elastic.index("process", processId, model);
			setParameter("ELASTIC_URL", elastic.getUrl());
			setParameter("ELASTIC_ENABLED", "true");
			setParameter("EXPERIMENTAL_ELASTIC", "true");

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
}
