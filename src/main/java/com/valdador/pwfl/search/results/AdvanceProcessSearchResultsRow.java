package com.valdador.pwfl.search.results;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One hit of the advanced search with its cells in column order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdvanceProcessSearchResultsRow {

	private String processId;
	private String processDefinitionId;
	private String activityId;
	private String activityDefinitionId;
	private List<AdvanceProcessSearchResultValue> values;
}
