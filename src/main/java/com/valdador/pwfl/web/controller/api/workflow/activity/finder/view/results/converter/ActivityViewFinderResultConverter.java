/*
 * Turns advanced-search results into the activity finder's response rows, one row per result,
 * carrying the result's process and activity identifiers plus one value per result variable. Each
 * variable name is passed through the injected header-to-column mapper, so every value is keyed by
 * column and keeps its display value. Two entry points share the same per-row mapping: one
 * collects a counted result into a list with its total, the other maps a stream lazily.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.converter;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.results.HeaderToColumnMapper;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResultValue;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResults;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResultsRow;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityViewFinderResultConverter {

    @Autowired
    private HeaderToColumnMapper headerToColumnMapper;

    /**
     * Converts every row eagerly into a list. The total is copied from getTotal as is rather than
     * counted from the converted rows.
     */
    public ActivityViewFinderResults convert(CountedResult<AdvanceSearchResult> searchResults) {
        List<ActivityViewFinderResultsRow> resultsRows = searchResults.getData()
                .stream()
                .map(this::toAdvanceProcessSearchResultsRow)
                .collect(Collectors.toList());
        return new ActivityViewFinderResults(resultsRows, searchResults.getTotal());
    }

    /**
     * Lazy: no row is converted until the returned stream is consumed.
     */
    public Stream<ActivityViewFinderResultsRow> convert(Stream<AdvanceSearchResult> searchResults) {
        return searchResults.map(this::toAdvanceProcessSearchResultsRow);
    }

    /**
     * Value order follows getAlVariables, so the row's values keep the same order as the result's
     * variables.
     */
    private ActivityViewFinderResultsRow toAdvanceProcessSearchResultsRow(AdvanceSearchResult advanceSearchResult) {
        List<ActivityViewFinderResultValue> values = advanceSearchResult.getAlVariables()
                .stream()
                .map(this::toAdvanceProcessSearchResultValue)
                .collect(Collectors.toList());
        return ActivityViewFinderResultsRow.builder()
                .activityDefinitionId(advanceSearchResult.getActivityDefinitionId())
                .activityId(advanceSearchResult.getActivityId())
                .processDefinitionId(advanceSearchResult.getProcessDefinitionId())
                .processId(advanceSearchResult.getProcessId())
                .values(values)
                .build();
    }

    private ActivityViewFinderResultValue toAdvanceProcessSearchResultValue(AdvanceSearchResult.AdvanceVariable advanceVariable) {
        // The column key comes from the mapper and the shown text from the display value, not the
        // raw variable value.
        return new ActivityViewFinderResultValue(headerToColumnMapper.fromHeaderToColumn(advanceVariable.getName()),
                advanceVariable.getDisplayValue());
    }

}
