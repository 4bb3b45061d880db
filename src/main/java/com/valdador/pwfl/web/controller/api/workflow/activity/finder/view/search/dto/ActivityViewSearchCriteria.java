/*
 * Incoming finder criteria in three groups, variable, activity and process, which the search model
 * mapper applies separately.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ActivityViewSearchCriteria {
    List<ViewVariableCriteria> variableCriteria;
    List<ViewVariableCriteria> activityCriteria;
    List<ViewVariableCriteria> processCriteria;
}
