/*
 * Maps a counted page of AdvanceSearchResult hits to API rows. Each hit's variables become cells
 * in their existing order, and HeaderToColumnMapper translates each variable name to a column id.
 */
package com.valdador.pwfl.search.results;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns the hits of the advanced search into the rows of the search API.
 */
@Component
public class AdvanceProcessSearchResultConverter {

	@Autowired
	private HeaderToColumnMapper headerToColumnMapper;

	public AdvanceProcessSearchResults convert(CountedResult<AdvanceSearchResult> searchResults) {
		List<AdvanceProcessSearchResultsRow> rows = searchResults.getData().stream()
				.map(this::toRow)
				.collect(Collectors.toList());
		// The total is the count of all hits, not the size of this page; menu items are left null
		// here.
		return new AdvanceProcessSearchResults(rows, searchResults.getTotal(), null);
	}

	private AdvanceProcessSearchResultsRow toRow(AdvanceSearchResult result) {
		// A cell shows the display value when present and otherwise the raw value, while metaValue
		// is always the raw value. For example, name "procName" with a null display value and raw
		// value "42" gives column "processName", value "42" and metaValue "42".
		List<AdvanceProcessSearchResultValue> values = result.getAlVariables().stream()
				.map(variable -> new AdvanceProcessSearchResultValue(
						headerToColumnMapper.fromHeaderToColumn(variable.getName()),
						variable.getDisplayValue() != null ? variable.getDisplayValue() : variable.getValue(),
						variable.getValue()))
				.collect(Collectors.toList());
		return AdvanceProcessSearchResultsRow.builder()
				.processId(result.getProcessId())
				.processDefinitionId(result.getProcessDefinitionId())
				.activityId(result.getActivityId())
				.activityDefinitionId(result.getActivityDefinitionId())
				.values(values)
				.build();
	}
}
