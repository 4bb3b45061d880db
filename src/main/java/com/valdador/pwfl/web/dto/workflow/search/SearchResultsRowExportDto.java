package com.valdador.pwfl.web.dto.workflow.search;

import com.valdador.pwfl.search.results.AdvanceProcessSearchResultValue;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One result row as the client sends it back for an export.
 */
@Data
@NoArgsConstructor
public class SearchResultsRowExportDto {

    private String processId;
    private String activityId;
    private List<AdvanceProcessSearchResultValue> values;
}
