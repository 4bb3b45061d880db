/*
 * Response body for the activity finder: the converted rows plus a total taken from the search
 * result.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ActivityViewFinderResults {
    private List<ActivityViewFinderResultsRow> data;
    private long total;
}
