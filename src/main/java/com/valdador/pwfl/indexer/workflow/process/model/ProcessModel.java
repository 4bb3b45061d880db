package com.valdador.pwfl.indexer.workflow.process.model;

import co.elastic.clients.elasticsearch._types.FieldValue;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An indexed process: its data, its single-valued variables and its table (variable set) variables, with the sort values of the hit (the search_after cursor).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessModel {

	private ProcessDetails processDetails;
	private Map<String, ValueModel> headerVariables;
	private Map<String, List<ValueModel>> variableSetVariables;
	@JsonIgnore
	private List<FieldValue> searchAfterSorters;
}
