package com.valdador.pwfl.indexer.workflow.activity.model;

import co.elastic.clients.elasticsearch._types.FieldValue;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An indexed activity with the data and variables of its process, and the sort values of the hit (the search_after cursor).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityModel {

	private ProcessDetails processDetails;
	private ActivityDetails activityDetails;
	private Map<String, ValueModel> headerVariables;
	private Map<String, List<ValueModel>> variableSetVariables;
	@JsonIgnore
	private List<FieldValue> searchAfterSorters;
}
