/*
 * One finder result row: the process and activity ids plus column-keyed values.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ActivityViewFinderResultsRow {
    String processId;
    String processDefinitionId;
    String activityId;
    String activityDefinitionId;
    @Singular
    List<ActivityViewFinderResultValue> values;
}
